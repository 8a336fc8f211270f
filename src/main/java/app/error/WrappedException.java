package app.error;

/**
 * Checked exception that may wrap another throwable as its cause.
 */
public class WrappedException extends Exception {
	private Throwable cause;

	public WrappedException(final String message) {
		super(message);
	}

	/**
	 * A null cause throws NullPointerException.
	 */
	public WrappedException(final Throwable cause) {
		super(cause.getMessage());

		this.cause = cause;
	}

	/**
	 * This is null after the message-only constructor.
	 */
	@Override
	public Throwable getCause() {
		return cause;
	}
}
