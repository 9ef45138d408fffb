package es.braretro.vec.empresas.exception;

/**
 * The Class IdAlreadyUsedException.
 */
public class IdAlreadyUsedException extends EasyConferenceException {

	/**
	 * Instantiates a new id already used exception.
	 *
	 * @param message the message
	 */
	public IdAlreadyUsedException(String message){
		// Built from a message only, the error code stays at 0.
		super(message);
	}
	
	/**
	 * Instantiates a new id already used exception.
	 *
	 * @param e the original exception
	 */
	public IdAlreadyUsedException(Exception e){
		// When the cause is an EasyConferenceException, its error code is copied over.
		super(e);
	}
}
