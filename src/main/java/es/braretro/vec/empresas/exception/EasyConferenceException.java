package es.braretro.vec.empresas.exception;

/**
 * The Class EasyConferenceException.
 */
public class EasyConferenceException extends Exception{

	/** The error code. */
	private int errorCode;
	
	/**
	 * Instantiates a new easy conference exception.
	 *
	 * @param message the message
	 */
	public EasyConferenceException(String message){
		// The error code keeps its default of 0, which isManagedError() treats as unmanaged.
		super(message);
	}
	
	/**
	 * Instantiates a new easy conference exception.
	 *
	 * @param message the message
	 * @param errorCode the error code
	 */
	public EasyConferenceException(String message, int errorCode){
		super(message);
		this.errorCode = errorCode;
	}
	
	/**
	 * Instantiates a new easy conference exception.
	 *
	 * @param e the original exception
	 */
	public EasyConferenceException(Exception e){
		super(e);
		if(e instanceof EasyConferenceException){
			// Only a wrapped EasyConferenceException passes on its code; any other cause leaves
			// the code at 0.
			this.errorCode = ((EasyConferenceException) e).errorCode;
		}
	}
	
	/**
	 * Instantiates a new easy conference exception.
	 *
	 * @param e the original exception
	 * @param errorCode the error code
	 */
	public EasyConferenceException(Exception e, int errorCode){
		super(e);
		// An explicit code always wins over the code of the wrapped exception.
		this.errorCode = errorCode;
	}
	
	/**
	 * Sets the error code.
	 *
	 * @param errorCode the new error code
	 */
	public void setErrorCode(int errorCode){
		this.errorCode = errorCode;
	}
	
	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public int getErrorCode(){
		return this.errorCode;
	}
	
	/**
	 * Checks if is is managed error.
	 *
	 * @return true, if is managed error
	 */
	public boolean isManagedError(){
		// Only this fixed set of codes counts as managed; every other value, including the default
		// 0, returns false.
		return errorCode == 403 ||
			   errorCode == 426 ||
			   errorCode == 500 ||
			   errorCode == 511 ||
			   errorCode == 1000 ||
			   errorCode == 13001 ||
			   errorCode == 13002 ||
			   errorCode == 13003 ||
			   errorCode == 13004 ||
			   errorCode == 13005 ||
			   errorCode == 13999; 
	}
}
