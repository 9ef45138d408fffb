package es.braretro.vec.empresas.facade;

import android.content.Context;

import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.service.PhoneOwnerService;

/**
 * The Class LoginFacade.
 */
public class LoginFacade {

	/** The phone owner svc. */
	private final PhoneOwnerService phoneOwnerSvc;

	/**
	 * Instantiates a new login facade.
	 *
	 * @param context the context
	 */
	public LoginFacade(Context context) {
		AbstractDAOFactory fact = AbstractDAOFactory.getInstance(context);
		// Every call goes through the same PhoneOwnerService, which is built once from the
		// factory's DAO.
		this.phoneOwnerSvc = new PhoneOwnerService(fact.getPhoneOwnerDAO());
	}

	/**
	 * Checks if this is the first login, i.e, if any user
	 * data have been stored yet.
	 *
	 * @return true if is first login, false otherwise
	 * @throws EasyConferenceException the easy conference exception
	 */
	public boolean isFirstLogin() throws EasyConferenceException {
		PhoneOwner phoneOwner = getUserData();
		// A stored owner without a user name still counts as a first login.
		return (phoneOwner == null ||
				phoneOwner.getUserName() == null);
	}

	/**
	 * Checks if is password is valid.
	 *
	 * @param password the password
	 * @return true, if is user valid
	 * @throws EasyConferenceException the easy conference exception
	 */
	public boolean isUserValid(String password) throws EasyConferenceException {
		PhoneOwner phoneOwner = getUserData();
		// The plain string equality check returns false when the stored password is null or no
		// owner is stored.
		return (phoneOwner != null &&
				phoneOwner.getPassword() != null &&
				phoneOwner.getPassword().equals(password));
	}

	/**
	 * Creates the user.
	 *
	 * @param phoneOwner the phone owner
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void saveUserData(PhoneOwner phoneOwner) throws EasyConferenceException {
		// Saving and updating both delegate to the same setPhoneOwner call.
		this.phoneOwnerSvc.setPhoneOwner(phoneOwner);
	}

	/**
	 * Update user.
	 *
	 * @param phoneOwner the phone owner
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void updateUserData(PhoneOwner phoneOwner) throws EasyConferenceException {
		// Same call as saveUserData, so whether an owner already exists is not checked here.
		this.phoneOwnerSvc.setPhoneOwner(phoneOwner);
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 * @throws EasyConferenceException the easy conference exception
	 */
	public PhoneOwner getUserData() throws EasyConferenceException {
		return this.phoneOwnerSvc.getPhoneOwner();
	}
}
