// Stand-in for a popover library (obfuscated name): a PopupWindow with the given view, shown below an anchor.
package b.a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class a_2 {
    private final PopupWindow window;

    public a_2(Context context, int animationStyle, View contentView, View rootView) {
        window = new PopupWindow(context);
        window.setContentView(rootView);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(animationStyle);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    public void a(View anchor) { window.showAsDropDown(anchor); }

    public void a() { window.dismiss(); }
}
