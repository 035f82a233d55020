/*
 * The media kinds, Movie or Serial, that ResultGroup and SearchQuery carry.
 */
package ir.beldebex.popcorn.model.enums;

public enum ContentType {
    Movie, Serial
}
