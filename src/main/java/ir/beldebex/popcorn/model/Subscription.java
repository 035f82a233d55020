/*
 * One subscription's title, id and active flag. The title and id are fixed at construction; only
 * the flag changes later, through setActive.
 */
package ir.beldebex.popcorn.model;

public class Subscription {
    private String title;
    private String id;
    private boolean active;

    public Subscription(String title, String id, boolean active) {
        this.title = title;
        this.id = id;
        this.active = active;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
