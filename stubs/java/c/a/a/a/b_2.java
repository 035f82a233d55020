// Stand-in for a sectioned RecyclerView adapter library (obfuscated name): per section a header row, then its items.
package c.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends RecyclerView.Adapter<RecyclerView.x> {
    private final List<c_2> sections = new ArrayList<>();

    public void a(c_2 section) { sections.add(section); }

    @Override
    public int getItemCount() {
        int count = 0;
        for (c_2 section : sections) count += 1 + section.k();
        return count;
    }

    // view type 2*section for its header, 2*section+1 for its items
    @Override
    public int getItemViewType(int position) {
        for (int i = 0; ; i++) {
            int size = 1 + sections.get(i).k();
            if (position < size) return 2 * i + (position == 0 ? 0 : 1);
            position -= size;
        }
    }

    @Override
    public RecyclerView.x onCreateViewHolder(ViewGroup parent, int viewType) {
        c_2 section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? section.headerLayout : section.itemLayout, parent, false);
        return header ? section.a(view) : section.c(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.x holder, int position) {
        for (c_2 section : sections) {
            if (position == 0) {
                section.a(holder);
                return;
            }
            if (position <= section.k()) {
                section.b(holder, position - 1);
                return;
            }
            position -= 1 + section.k();
        }
    }
}
