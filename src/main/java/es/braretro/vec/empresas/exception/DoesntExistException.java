package es.braretro.vec.empresas.exception;

/**
 * The Class DoesntExistException.
 */
public class DoesntExistException extends EasyConferenceException {

	/**
	 * Instantiates a new doesnt exist exception.
	 *
	 * @param message the message
	 */
	public DoesntExistException(String message){
		// Built from a message only, this exception has error code 0, which is not a managed
		// error.
		super(message);
	}
	
	
	/**
	 * Instantiates a new doesnt exist exception.
	 *
	 * @param e the original exception
	 */
	public DoesntExistException(Exception e){
		// When the cause is an EasyConferenceException, its error code is copied over.
		super(e);
	}
}
