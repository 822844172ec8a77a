package eelk.koguja.lib.search;

/**
 * Criteria of a baptism search.
 */
public class BaptismExpression extends PersonEventExpression {
}
