package eelk.koguja.lib.search;

/**
 * One criterion of a search; null means no filter.
 */
public class SearchField<T> {

	private T value;

	/**
	 * Starts with a null value, so this criterion does not filter.
	 */
	public SearchField() {
	}

	public SearchField(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
