package eelk.koguja.lib.search;

/**
 * Criteria of a search that this library does not offer.
 */
public class DonationTypeExpression {
}
