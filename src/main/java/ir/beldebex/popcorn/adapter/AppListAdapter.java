/*
 * Shows an array of ResolveInfo entries as list rows, each with the owning application's label and
 * icon. The list widget calls getCount to size the list and getView for each visible row, and
 * getView either inflates a new row or reuses a recycled one before filling it from the entry at
 * that position.
 */
package ir.beldebex.popcorn.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.beldebex.popcorn.R;

public class AppListAdapter extends BaseAdapter {
    /**
     * Typed as Object, but getView casts every element to ResolveInfo, so any other element type
     * throws ClassCastException when its row is drawn.
     */
    Object[] items;
    Context context;
    private LayoutInflater inflater;

    public AppListAdapter(Context context, Object[] items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    public int getCount() {
        return items.length;
    }

    public Object getItem(int position) {
        return items[position];
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids hold only while the array is unchanged.
        return position;
    }

    public View getView(int pos, View inView, ViewGroup parent) {
        final AppViewHolder holder;
        if (inView == null) {
            inView = inflater.inflate(R.layout.singleitem, null);
            holder = new AppViewHolder();
            holder.labelView = (TextView) inView.findViewById(R.id.textView);
            holder.iconView = (ImageView) inView.findViewById(R.id.imageView);
            // The holder kept in the tag lets a recycled row skip both findViewById lookups.
            inView.setTag(holder);
        } else {
            holder = (AppViewHolder) inView.getTag();
        }
        holder.labelView.setText(((ResolveInfo) items[pos]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        holder.iconView.setImageDrawable(((ResolveInfo) items[pos]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
        return inView;
    }

    static class AppViewHolder {
        TextView labelView;
        ImageView iconView;
    }
}
