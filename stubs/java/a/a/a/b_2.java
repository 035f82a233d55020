// Stand-in alias of lib.dialog.progress.LoadingDialog under its shrunk name; a_2 is its Builder (c size, a background, b progress colour, a() build).
package a.a.a;

import android.content.Context;

import lib.dialog.progress.LoadingDialog;

public class b_2 extends LoadingDialog {
    b_2(Context context, int size, int backgroundColor, int progressColor) {
        super(context, size, backgroundColor, progressColor);
    }

    public static class a_2 extends LoadingDialog.Builder {
        public a_2(Context context) {
            super(context);
        }

        public a_2 c(int size) {
            setSize(size);
            return this;
        }

        public a_2 a(int color) {
            setBackgroundColor(color);
            return this;
        }

        public a_2 b(int color) {
            setProgressColor(color);
            return this;
        }

        public b_2 a() {
            return new b_2(context, size, backgroundColor, progressColor);
        }
    }
}
