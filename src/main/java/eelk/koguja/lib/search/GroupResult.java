package eelk.koguja.lib.search;

/**
 * A result of a search that this library does not offer.
 */
public class GroupResult {
}
