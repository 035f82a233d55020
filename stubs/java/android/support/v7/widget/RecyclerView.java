// Stand-in for the support library RecyclerView: a ListView whose rows are an Adapter's view holders.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView {
    public RecyclerView(Context context) { this(context, null); }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
    }

    public void setLayoutManager(LayoutManager layoutManager) { } // a ListView lays its rows out one under another

    public void setHasFixedSize(boolean hasFixedSize) { }

    // Rows come from the adapter's holders; a recycled row is reused only for a holder of the same view type.
    @SuppressWarnings("unchecked")
    public void setAdapter(final Adapter adapter) {
        adapter.rows = new BaseAdapter() {
            private final Map<View, ViewHolder> holders = new HashMap<>();

            public int getCount() { return adapter.getItemCount(); }

            public Object getItem(int position) { return null; }

            public long getItemId(int position) { return position; }

            public View getView(int position, View convertView, ViewGroup parent) {
                int type = adapter.getItemViewType(position);
                ViewHolder holder = holders.get(convertView);
                // Unlike the library's per-type view pool, a recycled row is replaced by a new
                // holder whenever its type differs.
                if (holder == null || holder.viewType != type) {
                    holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                    holder.viewType = type;
                    holders.put(holder.itemView, holder);
                }
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        setAdapter(adapter.rows);
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        BaseAdapter rows;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) { return 0; }

        // the list rebinds its rows
        public final void notifyItemRemoved(int position) {
            // The position is ignored: unlike the library, which animates only the removed row,
            // every row rebinds, and nothing happens before setAdapter.
            if (rows != null) rows.notifyDataSetChanged();
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) { this.itemView = itemView; }
    }

    public static abstract class LayoutManager {
    }
}
