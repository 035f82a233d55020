/*
 * Holds one trailer entry's title, target, image URL, a height ratio as a double and a raw JSON
 * string, all set by the constructor with no setters.
 */
package ir.beldebex.popcorn.model;

public class TrailerItem {
    private String title;
    private String target;
    private String imageUrl;
    private double heightRatio;
    /**
     * Kept as the unparsed string passed to the constructor; nothing here parses it.
     */
    private String json;

    public TrailerItem(String title, String target, String imageUrl, double heightRatio, String json) {
        this.title = title;
        this.target = target;
        this.imageUrl = imageUrl;
        this.heightRatio = heightRatio;
        this.json = json;
    }

    public String getTitle() {
        return title;
    }

    public String getTarget() {
        return target;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    public String getJson() {
        return json;
    }
}
