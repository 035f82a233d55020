// Stand-in for a loading-dialog library (lib.dialog.progress): a platform Dialog showing an indeterminate ProgressBar.
package lib.dialog.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {
    protected LoadingDialog(Context context, int size, int backgroundColor, int progressColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(backgroundColor);
        int pad = size / 5;
        frame.setPadding(pad, pad, pad, pad);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
        frame.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setContentView(frame);
    }

    public static class Builder {
        protected final Context context;
        protected int size = 100;
        protected int backgroundColor = Color.WHITE;
        protected int progressColor = Color.DKGRAY;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setProgressColor(int color) {
            progressColor = color;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, size, backgroundColor, progressColor);
        }
    }
}
