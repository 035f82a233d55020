/*
 * Holds one link row's title, summary, link and code, all fixed at construction with no setters.
 */
package ir.beldebex.popcorn.model;

public class LinkItem {
    private String title;
    private String summary;
    private String link;
    private String code;

    public LinkItem(String title, String summary, String link) {
        // The three-argument form leaves code null, so callers of getCode must allow for null.
        this(title, summary, link, null);
    }

    public LinkItem(String title, String summary, String link, String code) {
        this.title = title;
        this.summary = summary;
        this.link = link;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getLink() {
        return link;
    }

    public String getCode() {
        return code;
    }
}
