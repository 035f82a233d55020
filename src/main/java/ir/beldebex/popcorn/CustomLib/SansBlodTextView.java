/*
 * A TextView that applies the bold Iran Sans font from the app assets in each of its three
 * constructors.
 */
package ir.beldebex.popcorn.CustomLib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SansBlodTextView extends TextView {
    public SansBlodTextView(Context context) {
        super(context);
        applyFont();
    }

    public SansBlodTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SansBlodTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Each instance loads the typeface from assets again. createFromAsset fails if the file is
     * missing.
     */
    private void applyFont() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/iran_sans_mobile_bold.ttf");
        setTypeface(typeface);
    }
}
