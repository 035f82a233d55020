/*
 * Holds one search result: a row text, title, summary, poster URL and code, all set by the
 * constructor and with no setters. getName returns the same field as getSummary, and getImageUrl
 * the same field as getPosterUrl.
 */
package ir.beldebex.popcorn.model;

public class ContentItem {
    private String rowText;
    private String title;
    private String summary;
    private String posterUrl;
    private String code;

    public ContentItem(String rowText, String title, String summary, String posterUrl, String code) {
        this.rowText = rowText;
        this.title = title;
        this.summary = summary;
        this.posterUrl = posterUrl;
        this.code = code;
    }

    public String getRowText() {
        return rowText;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getName() {
        return summary;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getImageUrl() {
        return posterUrl;
    }

    public String getCode() {
        return code;
    }
}
