package es.braretro.vec.empresas.exception;

/**
 * The Class DAOException.
 */
public class DAOException extends Exception{

	/** Entry not found error. */
	public static final String ENTRY_NOT_FOUND = "es.braretro.vec.empresas.exception.EntryNotFound";
	
	/**
	 * Instantiates a new DAO exception.
	 *
	 * @param message the message
	 */
	public DAOException(String message) {
		// This class extends Exception directly, so it carries no error code and is not an
		// EasyConferenceException.
		super(message);
	}

	/**
	 * Instantiates a new DAO exception.
	 *
	 * @param e the original exception
	 */
	public DAOException(Exception e) {
		// The given exception becomes the cause, and the message is derived from it.
		super(e);
	}
}
