// Stand-in for a sectioned RecyclerView adapter library's section (obfuscated name): a header layout and item rows.
package c.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class c_2 {
    final int headerLayout;
    final int itemLayout;

    public c_2(int headerLayout, int itemLayout) {
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
    }

    public abstract int k();

    public abstract void a(RecyclerView.x holder);

    public abstract void b(RecyclerView.x holder, int position);

    public abstract RecyclerView.x a(View view);

    public abstract RecyclerView.x c(View view);
}
