package eelk.koguja.lib.util;

/**
 * Database-side constants.
 */
public interface IDbUtil {

	/**
	 * A user's right on a congregation.
	 */
	enum Permission {
		/**
		 * Ordered from the weakest right to the strongest; a user with Admin is also listed under
		 * Write and Read.
		 */
		Read, Write, Admin
	}
}
