package queries;

/**
 * A query descriptor that cannot be built.
 */
public class QueryException extends Exception {
	public QueryException(String message) {
		super(message);
	}
}
