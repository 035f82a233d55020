/*
 * A TextView that applies the regular Iran Sans font from the app assets in each of its three
 * constructors.
 */
package ir.beldebex.popcorn.CustomLib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SansTextView extends TextView {
    public SansTextView(Context context) {
        super(context);
        applyFont();
    }

    public SansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Each instance loads the typeface from assets again. createFromAsset fails if the file is
     * missing.
     */
    private void applyFont() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/iran_sans_mobile.ttf");
        setTypeface(typeface);
    }
}
