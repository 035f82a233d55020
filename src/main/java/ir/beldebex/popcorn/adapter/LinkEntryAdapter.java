/*
 * An ArrayAdapter that lists LinkItem entries. getView inflates a new list_item_entry_link_show
 * row for each call and fills its title and summary views.
 */
package ir.beldebex.popcorn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.model.LinkItem;

import java.util.ArrayList;

public class LinkEntryAdapter extends ArrayAdapter<LinkItem> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<LinkItem> items;

    public LinkEntryAdapter(Context context, ArrayList<LinkItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // For a null item, the given convertView is returned unchanged, whether it is null or a
        // recycled row.
        LinkItem i = items.get(position);
        if (i != null) {
                convertView = inflater.inflate(R.layout.list_item_entry_link_show, null);

                TextView title = (TextView) convertView.findViewById(R.id.list_item_entry_title);
                TextView summary = (TextView) convertView.findViewById(R.id.list_item_entry_summary);
                if (title != null) {
                    title.setText(i.getTitle());
                }

                if (summary != null) {
                    // A missing summary hides its view. Because every row is freshly inflated,
                    // that GONE state never carries over to another item.
                    if (i.getSummary() != null)
                        summary.setText(i.getSummary());
                    else
                        summary.setVisibility(View.GONE);
                }
            }

        return convertView;
    }
}
