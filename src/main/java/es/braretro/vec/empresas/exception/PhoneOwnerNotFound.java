package es.braretro.vec.empresas.exception;

public class PhoneOwnerNotFound extends EasyConferenceException {

	/**
	 * Instantiates a new phone owner not found exception.
	 *
	 * @param message the message
	 */
	public PhoneOwnerNotFound(String message){
		// Built from a message only, the error code stays at 0.
		super(message);
	}
	
	/**
	 * Instantiates a new phone owner not found exception.
	 *
	 * @param e the original exception
	 */
	public PhoneOwnerNotFound(Exception e){
		// When the cause is an EasyConferenceException, its error code is copied over.
		super(e);
	}
}
