// Stand-in for the sectioned RecyclerView adapter library's section: a header layout and item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class StatelessSection {
    final int headerLayout;
    final int itemLayout;

    public StatelessSection(int headerLayout, int itemLayout) {
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
    }

    public abstract int getContentItemsTotal();

    /**
     * Abstract in this stub, as is getHeaderViewHolder, whereas the library's Section gives both
     * default bodies.
     */
    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);
}
