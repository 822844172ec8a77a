package eelk.koguja.lib.search;

/**
 * Criteria of a funeral search.
 */
public class FuneralExpression extends PersonEventExpression {
}
