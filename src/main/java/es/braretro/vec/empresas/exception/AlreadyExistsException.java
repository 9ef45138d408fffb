package es.braretro.vec.empresas.exception;

/**
 * The Class AlreadyExistsException.
 */
public class AlreadyExistsException extends EasyConferenceException {
	
	/**
	 * Instantiates a new already exists exception.
	 *
	 * @param message the message
	 */
	public AlreadyExistsException(String message){
		// The message is passed unchanged, so the error code stays at its default of 0 and
		// isManagedError() returns false.
		super(message);
	}
	
	/**
	 * Instantiates a new already exists exception.
	 *
	 * @param e the original exception
	 */
	public AlreadyExistsException(Exception e){
		// Wrapping another EasyConferenceException carries its error code over through the parent
		// constructor.
		super(e);
	}
}
