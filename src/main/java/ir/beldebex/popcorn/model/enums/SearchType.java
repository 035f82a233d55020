/*
 * What a SearchQuery asks for: Media or Subtitle.
 */
package ir.beldebex.popcorn.model.enums;

public enum SearchType {
    Media, Subtitle
}
