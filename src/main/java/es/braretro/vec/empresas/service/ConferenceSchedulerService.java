package es.braretro.vec.empresas.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.AutoConfigurationDAO;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.exception.PhoneOwnerNotFound;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.integration.EasyConferenceProxy;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.PhoneOwner;

import java.util.List;

/**
 * Service to access the conference scheduler server and manage scheduled
 * conferences.
 */
public class ConferenceSchedulerService {
	
	/** Application context */
	private final Context context;
	
	/** Auto configuration data */
	private final AutoConfigurationData acData;
	
	/**
	 * Reads the auto configuration once, keyed by the SIM serial number. Every later call uses
	 * this snapshot, so changes made after construction are not seen until a new service is
	 * created.
	 */
	public ConferenceSchedulerService(Context context) {
		this.context = context;
		
		// Load the auto configuration data
		AutoConfigurationDAO dao = AbstractDAOFactory.getInstance(context).getAutoConfigurationDAO();
		// The SIM serial is the lookup key for the stored configuration, which is where the phone
		// number (msisdn) used by every server call comes from.
		acData = dao.getAutoConfigurationData(((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber());
	}
	
	/**
	 * Starts a conference.
	 * 
	 * @param conference Conference to start
	 * @throws EasyConferenceException If an error happens
	 */
	public void startConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot start a null conference");
		
		// A new login facade is built on each call, so the phone owner data is re-read every time
		// rather than cached with the configuration.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		// The checks run in a fixed order: owner, then phone number, then user name. The first
		// missing value decides which PhoneOwnerNotFound message the caller sees, and no server
		// request is made.
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		// The phone number comes from the configuration loaded in the constructor, not from the
		// phone owner record.
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		// A fresh proxy is built per request with the current phone number, user name and
		// configuration. No proxy state is kept between calls.
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		confProxy.startConference(conference);
	}
	
	/**
	 * Ends a conference.
	 * 
	 * @param conference Conference to end
	 * @throws EasyConferenceException If an error happens
	 */
	public void endConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot end a null conference");
		
		// Same owner, phone number and user name checks as startConference, in the same order,
		// before any server request.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		confProxy.endConference(conference);
	}

	/**
	 * Schedules a new conference.
	 * 
	 * @param conference Conference to schedule
	 * @throws EasyConferenceException If an error happens
	 */
	public void scheduleConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot schedule a null conference");
		
		// Same owner, phone number and user name checks as startConference, in the same order,
		// before any server request.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		confProxy.scheduleConference(conference);
	}
	
	/**
	 * Updates a conference scheduled in the server.
	 * 
	 * @param conference Conference to update
	 * @throws EasyConferenceException If an error happens
	 */
	public void updateScheduledConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot update a null conference");
		
		// Same owner, phone number and user name checks as startConference, in the same order,
		// before any server request.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		confProxy.updateScheduledConference(conference);
	}

	/**
	 * Cancels a conference scheduled in the server.
	 * 
	 * @param conference Conference to cancel
	 * @throws EasyConferenceException If an error happens
	 */
	public void cancelScheduledConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot cancel a null conference");
		
		// Same owner, phone number and user name checks as startConference, in the same order,
		// before any server request.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		confProxy.cancelScheduledConference(conference);
	}
	
	/**
	 * Returns the list of schedule conferences from the server by user, with time
	 * information.
	 * 
	 * @return List of schedule conferences
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getListByParticipant() throws EasyConferenceException {
		// There is no conference argument to check here, so only the identity data is validated
		// before the server is asked.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		return confProxy.getListByParticipant();
	}
	
	/**
	 * Returns the current information about a conference in the scheduler server.
	 * 
	 * @param pbxConferenceId Internal conference identifier from the PBX
	 * @return Current information of the conference, with time info
	 * @throws EasyConferenceException If an error happens
	 */
	public Conference getConferenceFromServer(String pbxConferenceId) throws EasyConferenceException {
		// The PBX id is passed to the proxy unchecked. Only the identity data is validated here.
		LoginFacade fac = new LoginFacade(context);
		PhoneOwner phoneOwner = fac.getUserData();
		if (phoneOwner == null)
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		
		String phoneNumber = acData.application.msisdn;
		if (phoneNumber == null)
			throw new PhoneOwnerNotFound("Phone number data not found.");
		
		String userName = phoneOwner.getUserName();
		if (userName == null)
			throw new PhoneOwnerNotFound("User name data not found");
		
		EasyConferenceProxy confProxy = new EasyConferenceProxy(phoneNumber, userName, acData);
		return confProxy.getElement(pbxConferenceId);
	}
}
