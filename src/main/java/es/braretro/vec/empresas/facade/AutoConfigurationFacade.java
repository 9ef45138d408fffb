package es.braretro.vec.empresas.facade;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.AutoConfigurationDAO;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.integration.AutoConfigurationProxy;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.util.DebugLogger;

/**
 * The Class AutoConfigurationFacade.
 */
public class AutoConfigurationFacade {
	
	/** The context. */
	private Context context;
	
	/** The sim serial number. */
	private String simSerialNumber;
	
	/**
	 * Instantiates a new auto configuration facade.
	 *
	 * @param context the context
	 */
	public AutoConfigurationFacade(Context context) {
		this.context = context;
		// The SIM serial is read once, when the facade is built, and is the key for every
		// stored-data lookup. A SIM change needs a new facade.
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		simSerialNumber = tMgr.getSimSerialNumber();
	}

	/**
	 * Auto-configuration is required when the validation token is empty.
	 * The data is looked up by the SIM serial number.
	 * 
	 * @return true if it is the first auto-configuration, false otherwise
	 */
	public boolean isFirstAutoConfigurationRequired(){
		// The stored data is dereferenced without a null check, so the DAO must return an object
		// with a non-null auth.
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		AutoConfigurationData acData = acDAO.getAutoConfigurationData(simSerialNumber);
		DebugLogger.getInstance().debug(getClass(), "isFirstAutoConfigurationRequired()", "" + acData);
		DebugLogger.getInstance().debug(getClass(), "isFirstAutoConfigurationRequired()", "acData.auth.token: " + acData.auth.token);
		// A null token and an empty token both mean that configuration has not been done yet.
		return (acData.auth.token == null ||
				acData.auth.token.length() == 0);
	}
	
	/**
	 * First auto configuration operation. Loads phone number, if present, current version
	 * and validation validity of the autoconfiguration. This method must be called
	 * if and only if isFirstAutoConfigurationRequired() returns true.
	 * 
	 * @throws EasyConferenceException the easy conference exception
	 * @see isFirstAutoConfigurationRequired
	 */
	public void doFirstAutoConfiguration() throws EasyConferenceException{
		AutoConfigurationProxy acProxy = new AutoConfigurationProxy();
		// The device manufacturer, the model and an "Android <release>" string identify the device
		// to the server.
		AutoConfigurationData acData = acProxy.doFirstAutoConfiguration(Build.MANUFACTURER, 
																		Build.MODEL, 
																		"Android " + Build.VERSION.RELEASE);
		DebugLogger.getInstance().debug(getClass(), "doFirstAutoConfiguration()", 
											"Saving autoconfiguration data: " + acData);
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		// The server response replaces the stored data as a whole.
		acDAO.setAutoConfigurationData(acData);
	}
	
	/**
	 * First auto configuration operation. Loads version, validation validity and phone number
	 * of the autoconfiguration. This method must be called
	 * if and only if isFirstAutoConfigurationRequired() returns true.
	 * 
	 * @param msisdn the phone number
	 * @throws EasyConferenceException the easy conference exception
	 * @see isFirstAutoConfigurationRequired
	 */
	public void doFirstAutoConfiguration(String msisdn) throws EasyConferenceException{
		AutoConfigurationProxy acProxy = new AutoConfigurationProxy();
		// Same as the variant without a phone number, except that the given msisdn is also sent to
		// the server.
		AutoConfigurationData acData = acProxy.doFirstAutoConfiguration(Build.MANUFACTURER, 
																		Build.MODEL, 
																		"Android " + Build.VERSION.RELEASE, 
																		msisdn);
		DebugLogger.getInstance().debug(getClass(), "doFirstAutoConfiguration()", 
											"Saving autoconfiguration data: " + acData);
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		acDAO.setAutoConfigurationData(acData);
	}
	
	/**
	 * Validation time for the autoconfiguration period is expired.
	 * 
	 * @return the true if it's expired, false otherwise
	 */
	public boolean isValidationTimeExpired(){
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		AutoConfigurationData acData = acDAO.getAutoConfigurationData(simSerialNumber);
		DebugLogger.getInstance().debug(getClass(),
										"isValidationTimeExpired()",
										"Loaded autoconfiguration data: " + acData);
		// Validity is compared with System.currentTimeMillis(), so it is read as an
		// epoch-milliseconds deadline. A validity equal to the current time still counts as valid.
		return (acData.validity < System.currentTimeMillis());
	}
	
	/**
	 * Renews the validity for auto configuration validation period,
	 * updating the version and validity. If the response carries no phone
	 * number, the stored data is kept with the new version and validity.
	 * 
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void doRenewAutoConfigurationValidity() throws EasyConferenceException {
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		AutoConfigurationData acData = acDAO.getAutoConfigurationData(simSerialNumber);
		AutoConfigurationProxy acProxy = new AutoConfigurationProxy();
		AutoConfigurationData newAcData = acProxy.doRenewAutoConfigurationValidity(acData, 
																					Build.MANUFACTURER, 
																					Build.MODEL, 
																					"Android " + Build.VERSION.RELEASE);
		// A response without a phone number only refreshes the version and validity of the stored
		// record. Saving the response as is would lose the stored phone number and token.
		if(newAcData.application.msisdn == null){
			acData.version = newAcData.version;
			acData.validity = newAcData.validity;
			newAcData = acData;
		}
		DebugLogger.getInstance().debug(getClass(),
    									"doRenewAutoConfigurationValidity()",
    									"Saving renew autoconfiguration data: " + newAcData);
		acDAO.setAutoConfigurationData(newAcData);
	}
	
	/**
	 * Application token is valid.
	 * 
	 * @return the true if it's valid, false otherwise
	 */
	public boolean isApplicationTokenValid(){
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		AutoConfigurationData acData = acDAO.getAutoConfigurationData(simSerialNumber);
		// An expiration time of 0 means the token never expires; any other value is an
		// epoch-milliseconds deadline.
		return (acData.auth.expirationTime == 0 ||
				acData.auth.expirationTime > System.currentTimeMillis());
	}
	
	/**
	 * Renew application token.
	 */
	public void doRenewApplicationToken(){
		//TODO renew application token
	}

	/**
	 * Removes the auto configuration validity.
	 */
	public void removeAutoConfigurationValidity() {
		AutoConfigurationDAO acDAO = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		// This call does not need the SIM serial; it works without a key.
		acDAO.removeAutoConfigurationValidity();
	}

}
