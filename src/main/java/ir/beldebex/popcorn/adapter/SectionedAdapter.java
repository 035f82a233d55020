/*
 * One section of a sectioned RecyclerView: a header text plus ContentItem rows with poster, title,
 * summary and row text. Item layout and click behavior depend on the static
 * SearchFragment.currentRequest. In Subtitle mode rows hide the poster block and center their
 * text. A click either opens LicenseActivity when the stored "email" or "android_ID" is empty or
 * the id differs from this device's ANDROID_ID, or records the chosen item in currentRequest and
 * opens LinkShowFragment over result_rootLayout on the back stack.
 */
package ir.beldebex.popcorn.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import ir.beldebex.popcorn.Activities.LicenseActivity;
import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.about.SearchFragment;
import ir.beldebex.popcorn.fragment.LinkShowFragment;
import ir.beldebex.popcorn.model.ContentItem;
import ir.beldebex.popcorn.model.enums.ContentType;
import ir.beldebex.popcorn.model.enums.SearchType;

import java.util.List;

public class SectionedAdapter extends StatelessSection {

    Context context;
    FragmentManager fragmentManager;
    /**
     * Null when the four-argument constructor is used. In Media mode a click then matches neither
     * branch and does nothing.
     */
    ContentType contentType;

    public SectionedAdapter(String headerText,
                            List<ContentItem> itemsList, Activity mcontext, FragmentManager fragmentManager) {
        super(R.layout.header_layout, R.layout.item_layout);
        this.headerText = headerText;
        // The caller's list is stored, not copied, so later changes to it change the item count
        // and bound data.
        this.itemsList = itemsList;
        this.context = mcontext;
        this.fragmentManager = fragmentManager;
    }

    public SectionedAdapter(String headerText,
                            List<ContentItem> itemsList, Activity mcontext, FragmentManager fragmentManager, ContentType contentType) {
        super(R.layout.header_layout, R.layout.item_layout);
        this.headerText = headerText;
        this.itemsList = itemsList;
        this.context = mcontext;
        this.fragmentManager = fragmentManager;
        this.contentType = contentType;
    }

    private static final String TAG = "SectionedAdapter";
    private String headerText;
    private List<ContentItem> itemsList;

    @Override
    public int getContentItemsTotal() {
        // Gives the number of item rows; the header is counted by the library.
        return itemsList.size();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // The cast holds because getHeaderViewHolder always creates a HeaderHolder.
        HeaderHolder headerHolder = (HeaderHolder) holder;
        headerHolder.headerText.setText(headerText);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        ItemHolder itemHolder = (ItemHolder) holder;

                // The search type is read from the static request at bind time, so rows follow
                // whatever search is current.
                if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {

                    itemHolder.rowAndImageLayout.setVisibility(View.GONE);

                    itemHolder.titleText.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/iran_sans_mobile_bold.ttf"));
                    itemHolder.summaryText.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/iran_sans_mobile_light.ttf"));

                    itemHolder.stringsLayout.setGravity(Gravity.CENTER);
                    itemHolder.titleText.setGravity(Gravity.CENTER);
                    itemHolder.summaryText.setGravity(Gravity.CENTER);
                }
                // Picasso loads the poster asynchronously into the ImageView.
                Picasso.with(context.getApplicationContext()).load(itemsList.get(pos).getPosterUrl()).into(itemHolder.posterImage);
                itemHolder.titleText.setText(itemsList.get(pos).getTitle());
                itemHolder.summaryText.setText(itemsList.get(pos).getSummary());
                itemHolder.rowText.setText(itemsList.get(pos).getRowText());

                // The listener captures pos when the row is bound, so it acts on the item at that
                // index in itemsList.
                itemHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.b.a.a.a_2 aBoolean = new com.b.a.a.a_2(context);
                        // A new a_2 is built on each click. LicenseActivity opens if the email is
                        // empty, the stored id is empty, or it differs from
                        // Settings.Secure.ANDROID_ID; a device whose id does not match the stored
                        // one lands there.
                        if (aBoolean.a("email","").equals("") || aBoolean.a("android_ID","").equals("") || !aBoolean.a("android_ID","").equals(Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)))
                        {
                            Intent intent =new Intent(context,LicenseActivity.class);
                            context.startActivity(intent);
                        }else {

                            if (SearchFragment.currentRequest.getSearchType() == SearchType.Media) {

                                if (contentType == ContentType.Movie) {


                                    // LinkShowFragment gets no arguments, so the selection reaches
                                    // it only through the static currentRequest, which must be set
                                    // before the fragment is shown.
                                    SearchFragment.currentRequest.setContentType(ContentType.Movie);
                                    SearchFragment.currentRequest.setContentItem(itemsList.get(pos));
                                    LinkShowFragment fragment = new LinkShowFragment();
                                    // The replace is put on the back stack, so Back returns to the
                                    // results list.
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.result_rootLayout,fragment)
                                            .addToBackStack(null)
                                            .commit();
                                }else if (contentType ==ContentType.Serial) {

                                    SearchFragment.currentRequest.setContentType(ContentType.Serial);
                                    SearchFragment.currentRequest.setContentItem(itemsList.get(pos));
                                    LinkShowFragment fragment = new LinkShowFragment();
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.result_rootLayout,fragment)
                                            .addToBackStack(null)
                                            .commit();

                                }
                            } else if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {
                                // In Subtitle mode only the item is stored; the request's content
                                // type is left as it was.
                                SearchFragment.currentRequest.setContentItem(itemsList.get(pos));
                                LinkShowFragment linkShowFragment = new LinkShowFragment();
                                fragmentManager.beginTransaction()
                                        .replace(R.id.result_rootLayout,linkShowFragment)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }

                    }


                });


            }


    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemHolder(view);
    }

    /**
     * Looks up the row views once per holder so binding does not search the layout again.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView rowText;
        TextView titleText;
        TextView summaryText;
        ImageView posterImage;
        LinearLayout rootLayout;
        LinearLayout rowAndImageLayout;
        LinearLayout stringsLayout;

        public ItemHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.rootItem);
            rowText = (TextView) itemView.findViewById(R.id.textView_row);
            rowAndImageLayout = (LinearLayout) itemView.findViewById(R.id.textView_rowAndImage_layout);
            stringsLayout = (LinearLayout) itemView.findViewById(R.id.strings_layout);
            titleText = (TextView) itemView.findViewById(R.id.list_item_entry_title);
            summaryText = (TextView) itemView.findViewById(R.id.list_item_entry_summary);
            posterImage = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Holds the header TextView that onBindHeaderViewHolder fills with the section title.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView headerText;

        public HeaderHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_id);
        }
    }


}
