package es.braretro.vec.empresas.exception;

/**
 * The Class ScheduledTimeInUseException.
 */
public class ScheduledTimeInUseException extends EasyConferenceException {
	
	/**
	 * Instantiates a new scheduled time in use exception.
	 *
	 * @param message the message
	 */
	public ScheduledTimeInUseException(String message) {
		// Built from a message only, the error code stays at 0.
		super(message);
	}
	
	/**
	 * Instantiates a new scheduled time in use exception.
	 *
	 * @param e the original exception
	 */
	public ScheduledTimeInUseException(Exception e) {
		// When the cause is an EasyConferenceException, its error code is copied over.
		super(e);
	}
}
