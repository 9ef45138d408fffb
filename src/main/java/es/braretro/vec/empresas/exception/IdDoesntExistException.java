package es.braretro.vec.empresas.exception;

/**
 * The Class IdDoesntExistException.
 */
public class IdDoesntExistException extends EasyConferenceException {

	/**
	 * Instantiates a new id doesnt exist exception.
	 *
	 * @param message the message
	 */
	public IdDoesntExistException(String message){
		// Built from a message only, the error code stays at 0.
		super(message);
	}
	
	/**
	 * Instantiates a new id doesnt exist exception.
	 *
	 * @param e the original exception
	 */
	public IdDoesntExistException(Exception e){
		// When the cause is an EasyConferenceException, its error code is copied over.
		super(e);
	}
}
