/*
 * Groups ContentItems under a title, with an optional ContentType; the list is stored and returned
 * by reference, so a change made through any holder shows everywhere.
 */
package ir.beldebex.popcorn.model;

import ir.beldebex.popcorn.model.enums.ContentType;

import java.util.ArrayList;

public class ResultGroup {
    private String title;
    private ArrayList<ContentItem> items;
    private ContentType type;

    public ResultGroup(String title, ArrayList<ContentItem> items) {
        // The two-argument form leaves type null.
        this(title, items, null);
    }

    public ResultGroup(String title, ArrayList<ContentItem> items, ContentType type) {
        this.title = title;
        this.items = items;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ContentItem> getItems() {
        return items;
    }

    public ContentType getType() {
        return type;
    }
}
