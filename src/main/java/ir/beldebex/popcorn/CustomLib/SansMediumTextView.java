/*
 * A TextView that applies the medium Iran Sans font from the app assets in each of its three
 * constructors.
 */
package ir.beldebex.popcorn.CustomLib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SansMediumTextView extends TextView {
    public SansMediumTextView(Context context) {
        super(context);
        applyFont();
    }

    public SansMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SansMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Each instance loads the typeface from assets again. createFromAsset fails if the file is
     * missing.
     */
    private void applyFont() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/iran_sans_mobile_medium.ttf");
        setTypeface(typeface);
    }
}
