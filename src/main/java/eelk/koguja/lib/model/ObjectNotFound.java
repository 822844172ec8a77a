package eelk.koguja.lib.model;

/**
 * Thrown when a record is missing or hidden from the current user.
 */
public class ObjectNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	private final int objectId;

	public ObjectNotFound(int objectId) {
		// For id 42 the message is "Object not found: 42".
		super("Object not found: " + objectId);
		this.objectId = objectId;
	}

	public int getObjectId() {
		return objectId;
	}
}
