/*
 * Describes one search. The constructor fixes the keyword and SearchType, while the ContentType
 * and the chosen ContentItem stay null until their setters run; getType returns the same value as
 * getSearchType.
 */
package ir.beldebex.popcorn.model;

import ir.beldebex.popcorn.model.enums.ContentType;
import ir.beldebex.popcorn.model.enums.SearchType;

public class SearchQuery {
    private String keyword;
    private SearchType searchType;
    private ContentType contentType;
    private ContentItem media;

    public SearchQuery(String keyword, SearchType searchType) {
        this.keyword = keyword;
        this.searchType = searchType;
    }

    public String getKeyword() {
        return keyword;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public SearchType getType() {
        return searchType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentItem getMedia() {
        return media;
    }

    /**
     * Stores the item that getMedia returns; the setter and the getter use different names for
     * this one field.
     */
    public void setContentItem(ContentItem media) {
        this.media = media;
    }
}
