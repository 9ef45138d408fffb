package es.braretro.vec.empresas.facade;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;

import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.exception.AlreadyExistsException;
import es.braretro.vec.empresas.exception.DoesntExistException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.exception.IdAlreadyUsedException;
import es.braretro.vec.empresas.exception.PhoneOwnerNotFound;
import es.braretro.vec.empresas.integration.AutoConfigurationProxy;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.service.ContactService;
import es.braretro.vec.empresas.service.GroupService;
import es.braretro.vec.empresas.service.PhoneContactService;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The Class PeopleFacade.
 * It acts as proxy between local database and external contacts system.
 */
public class PeopleFacade {

	/** The group svc. */
	private GroupService groupSvc;
	
	/** The contact svc. */
	private ContactService contactSvc;
	
	/** The phone contact svc. */
	private PhoneContactService phoneContactSvc;
	
	/** The application context. */
	private Context context;
	
	/** The contacts cache. */
	private static List<Contact> contactsCache;
	
	/**
	 * Instantiates a new people facade.
	 *
	 * @param context the context
	 */
	public PeopleFacade(Context context){
		// The services are built from the shared DAO factory. The contacts cache is static and
		// shared by every instance.
		AbstractDAOFactory daoFact = AbstractDAOFactory.getInstance(context);
		this.groupSvc = new GroupService(daoFact.getGroupDAO());
		this.contactSvc = new ContactService(daoFact.getContactDAO());
		this.phoneContactSvc = new PhoneContactService(context);
		this.context = context;
	}
	
	/**
	 * Gets all groups defined in application database.
	 *
	 * @return the list of groups
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<Group> getGroups() throws EasyConferenceException{
		return this.groupSvc.getGroups();
	}
	
	/**
	 * Gets a group by its identifier.
	 *
	 * @param id the id
	 * @return the group
	 * @throws EasyConferenceException the easy conference exception
	 */
	public Group getGroup(long id) throws EasyConferenceException{
		return this.groupSvc.getGroup(id);
	}
	
	/**
	 * Gets a group by its name.
	 *
	 * @param name the group name
	 * @return the group
	 * @throws EasyConferenceException the easy conference exception
	 */
	public Group getGroupByName(String name) throws EasyConferenceException{
		return this.groupSvc.getGroupByName(name);
	}
	
	/**
	 * Gets the group image path.
	 *
	 * @param id the group id
	 * @return the group image path
	 * @throws EasyConferenceException the easy conference exception
	 */
	public String getGroupImagePath(long id) throws EasyConferenceException{
		return this.groupSvc.getGroupImagePath(id);
	}
	
	/**
	 * Adds a new group to the application database.
	 *
	 * @param group the group
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void addGroup(Group group) throws EasyConferenceException{
		// An existing id is checked before the name, so a group that is both known and a duplicate
		// fails with IdAlreadyUsedException.
		if(this.groupSvc.existsGroup(group)){
			throw new IdAlreadyUsedException("Group " + group.getName() + " already exists.");
		}
		if(this.groupSvc.isGroupNameUsed(group.getName())){
			throw new AlreadyExistsException("Group name " + group.getName() + " is already in use.");
		}
		this.groupSvc.addGroup(group);
	}
	
	/**
	 * Update an existing group in the application database.
	 *
	 * @param group the group
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void updateGroup(Group group) throws EasyConferenceException{
		if(!this.groupSvc.existsGroup(group)){
			throw new DoesntExistException("Group " + group.getName() + " doesn't exist.");
		}
		DebugLogger.getInstance().debug(getClass(), "updateGroup()", this.getGroup(group.getId()).getName() + "=?" + group.getName());
		// The name check is skipped when the group keeps its current name. Otherwise renaming a
		// group to its own name would be rejected.
		if(!this.getGroup(group.getId()).getName().equals(group.getName())
		   && this.groupSvc.isGroupNameUsed(group.getName())){
			throw new AlreadyExistsException("Group name " + group.getName() + " is already in use.");
		}
		this.groupSvc.updateGroup(group);
	}
	
	/**
	 * Deletes an existing group from the application database.
	 *
	 * @param group the group
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void deleteGroup(Group group) throws EasyConferenceException{
		if(!this.groupSvc.existsGroup(group)){
			throw new DoesntExistException("Group " + group.getName() + " doesn't exist.");
		}
		this.groupSvc.deleteGroup(group);
	}
	
	/**
	 * Gets all contacts defined in the phone agenda.
	 *
	 * @return the list of phone contacts
	 * @throws EasyConferenceException the easy conference exception
	 */
	synchronized public List<Contact> getPhoneContacts() throws EasyConferenceException{
		// An empty cache counts as not loaded, so an address book with no contacts is queried
		// again on every call.
		if(areContactsLoaded()){
			return contactsCache;
		}
		preloadPhoneContacts();
		return contactsCache;
	}
	
	/**
	 * Gets phone contacts whose name or telephone number
	 * contains the given pattern.
	 *
	 * @param pattern the pattern
	 * @return the phone contacts
	 * @throws EasyConferenceException the easy conference exception
	 */
	synchronized public List<Contact> getPhoneContacts(String pattern) throws EasyConferenceException{
		List<Contact> phoneContacts = getPhoneContacts();
		List<Contact> theContacts = new ArrayList<Contact>();
		Iterator<Contact> it = phoneContacts.iterator();
		Contact c;
		while(it.hasNext()){
			c = it.next();
			// The match is case-sensitive. A contact with a null name or phone number throws here.
			if(c.getName().contains(pattern) ||
			   c.getPhoneNumber().contains(pattern)){
				theContacts.add(c);
			}
		}
		// This reload only runs when the cache is empty, and the list being returned has already
		// been filtered from the earlier contents.
		if(isContactsCacheEmpty()){
			preloadPhoneContacts();
		}
		return theContacts;
	}


	/**
	 * Gets contact from its identifier.
	 *
	 * @param cid the contact identifier
	 * @return the phone contact
	 * @throws EasyConferenceException the easy conference exception
	 */
	public Contact getPhoneContact(String cid) throws EasyConferenceException{
		Iterator<Contact> it = getPhoneContacts().iterator();
		Contact contact;
		while(it.hasNext()){
			contact = it.next();
			// Returns the first match, or null when the id is not in the cache.
			if(contact.getId().equals(cid)){
				return contact;
			}
		}
		return null;
	}
	
	/**
	 * Convert the given raw contact to an agenda full loaded contact.
	 *
	 * @param rcontact the raw contact
	 * @return the contact
	 * @throws EasyConferenceException the easy conference exception
	 */
	public Contact convertToContact(RawContact rcontact) throws EasyConferenceException{
		List<Contact> allContacts = getPhoneContacts();
		Iterator<Contact> it = allContacts.iterator();
		Contact contact;
		while(it.hasNext()){
			contact = it.next();
			// Matching compares the phone number exactly, so formatting differences mean no match.
			// Returns null when nothing matches.
			if(contact.getPhoneNumber().equals(rcontact.getPhoneNumber())){
				return contact;
			}
		}
		return null;
	}
	
	/**
	 * Convert the given phone number to an agenda full loaded contact.
	 *
	 * @param phoneNumber the phone number
	 * @return the contact
	 * @throws EasyConferenceException the easy conference exception
	 */
	public Contact convertToContact(String phoneNumber) throws EasyConferenceException{
		List<Contact> allContacts = getPhoneContacts();
		Iterator<Contact> it = allContacts.iterator();
		Contact contact;
		while(it.hasNext()){
			contact = it.next();
			if(contact.getPhoneNumber().equals(phoneNumber)){
				return contact;
			}
		}
		return null;
	}
	
	/**
	 * Convert the list of raw contacts to a list of full load contacts.
	 * Raw contacts that were converted are removed from the given list, so
	 * only those that couldn't be transformed remain in it.
	 *
	 * @param rcontacts the raw contacts
	 * @return the list of contacts
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<Contact> convertToContacts(List<RawContact> rcontacts) throws EasyConferenceException{
		List<Contact> contacts = new ArrayList<Contact>();
		List<String> phoneNumbers = new ArrayList<String>();
		for(RawContact rc: rcontacts){
			phoneNumbers.add(rc.getPhoneNumber());
		}
		List<Contact> allContacts = getPhoneContacts();
		Iterator<Contact> it = allContacts.iterator();
		Contact c;
		while(it.hasNext()){
			c = it.next();
			// Each raw number is used up by only one contact, so two contacts that share a number
			// add only the first.
			if(phoneNumbers.contains(c.getPhoneNumber())){
				contacts.add(c);
				phoneNumbers.remove(c.getPhoneNumber());
			}
		}
		RawContact rc;
		// The loop goes backwards so removals do not shift the items still to be visited. Only raw
		// contacts whose numbers found no match are kept, which is how the caller learns which
		// ones could not be converted.
		for(int i = rcontacts.size()-1; i >= 0; i--){
			rc = rcontacts.get(i);
			if(!phoneNumbers.contains(rc.getPhoneNumber())){
				rcontacts.remove(rc);
			}
		}
		return contacts;
	}
	
	/**
	 * Check if contacts cache is not loaded yet.
	 *
	 * @return true, if contacts cache is not loaded, false otherwise
	 */
	private synchronized boolean isContactsCacheEmpty(){
		return contactsCache == null ||
			   contactsCache.isEmpty(); 
	}
	
	/**
	 * Preload phone contacts in memory for further access
	 * to agenda contacts.
	 *
	 * @throws EasyConferenceException the easy conference exception
	 */
	synchronized public void preloadPhoneContacts() throws EasyConferenceException{
		DebugLogger.getInstance().debug(getClass(), "preloadPhoneContacts()", "Loading phone contacts.");
		// The whole cache is replaced, not merged, while the class lock of this instance is held.
		contactsCache = this.phoneContactSvc.getPhoneContacts();
		DebugLogger.getInstance().debug(getClass(), "preloadPhoneContacts()", "Loaded " + contactsCache.size() + " contacts.");
	}
	
	/**
	 * Checks if are contacts loaded.
	 *
	 * @return true, if are contacts loaded
	 */
	public boolean areContactsLoaded(){
		// This check is not synchronized, unlike isContactsCacheEmpty, which tests the same
		// condition.
		return contactsCache != null &&
				!contactsCache.isEmpty();
	}
	
	/**
	 * Gets the contact photo from the given identifier and content resolver.
	 *
	 * @param contentResolver the content resolver
	 * @param rawContactId the raw contact id
	 * @return the contact photo
	 */
	public Bitmap getContactPhoto(ContentResolver contentResolver, long rawContactId) {
		return this.phoneContactSvc.getContactPhoto(contentResolver, rawContactId);
	}
	
	/**
	 * Gets the frequent contacts.
	 *
	 * @return the frequent full loaded contacts
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<Contact> getFrequentContacts() throws EasyConferenceException{
		return this.contactSvc.getFrequentContacts();
	}
	
	/**
	 * Gets the frequent raw contacts.
	 *
	 * @return the frequent raw contacts
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<RawContact> getFrequentRawContacts() throws EasyConferenceException{
		return this.contactSvc.getFrequentRawContacts();
	}
	
	/**
	 * Gets the frequent groups. Retrieved groups have the assigned contacts
	 * number already updated. 
	 *
	 * @return the frequent groups
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<Group> getFrequentGroups() throws EasyConferenceException{
		List<Group> freqGroups = this.groupSvc.getFrequentGroups();
		for(Group group: freqGroups){
			// Each group is looked up again to copy over its assigned contacts number; a missing
			// group makes the whole call fail.
			group.setAssignedContactsNumber(this.getGroup(group.getId()).getAssignedContactsNumber());
		}
		return freqGroups;
	}

	/**
	 * Gets the frequent entries. Groups will be automatically cleared if some
	 * error occurs retrieving the group data.
	 *
	 * @return the frequent entries
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<Nameable> getFrequentEntries() throws EasyConferenceException{
		List<Nameable> entriesRemoved = new ArrayList<Nameable>();
		List<Nameable> entries = this.contactSvc.getFrequentEntries();
		Nameable entry;
		for(Iterator<Nameable> it = entries.iterator(); it.hasNext(); ){
			entry = it.next();
			if(entry instanceof Group){
				Group group = (Group)entry;
				try{
					// A group that cannot be loaded is removed from the stored frequent list and
					// dropped from the result, so the other entries are still returned.
					group.setAssignedContactsNumber(this.getGroup(group.getId()).getAssignedContactsNumber());
				}catch(Exception e){
					removeFrequentEntry(group);
					entriesRemoved.add(group);
				}
			}
		}
		// Removal happens after the loop, which avoids changing the list while it is being
		// iterated.
		for(Iterator<Nameable> it = entriesRemoved.iterator(); it.hasNext(); ){
			entry = it.next();
			entries.remove(entry);
		}
		return entries;
	}
	
	/**
	 * Removes a entry from the frequent contacts list. This method may be used
	 * when some error occurs with the selected entry, so it won't be displayed
	 * as frequent entry again.
	 *
	 * @param entry the entry
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void removeFrequentEntry(Nameable entry) throws EasyConferenceException{
		this.contactSvc.removeFrequentEntry(entry);
	}
	
	/**
	 * Saves entries in history table. Any entry which is recognized as
	 * the application user will be removed from this collection. 
	 * Adding history entries will automatically increase the frequency
	 * associated to each entry.
	 *
	 * @param entries the entries
	 * @throws EasyConferenceException the easy conference exception
	 */
	public void addHistoryEntries(Collection<Nameable> entries) throws EasyConferenceException{
		LoginFacade fac = new LoginFacade(this.context);
		PhoneOwner phoneOwner = fac.getUserData();
		if(phoneOwner == null){
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		}
		String myPhoneNumber = phoneOwner.getPhoneNumber();
		Contact c;
		RawContact rc;
		Nameable ownContact = null;
		for(Nameable entry: entries){
			if(entry instanceof Contact){
				c = (Contact)entry;
				// The owner's stored number includes the country code and the contact numbers do
				// not. Only the last entry that matches is removed.
				if(myPhoneNumber.equals(AutoConfigurationProxy.COUNTRY_CODE + c.getPhoneNumber())){
					ownContact = c;
				}
			}else if(entry instanceof RawContact){
				rc = (RawContact)entry;
				if(myPhoneNumber.equals(AutoConfigurationProxy.COUNTRY_CODE + rc.getPhoneNumber())){
					ownContact = rc;
				}
			}
		}
		if(ownContact != null){
			// This removes the entry from the caller's collection, so the caller sees it gone.
			entries.remove(ownContact);
		}
		this.contactSvc.addHistoryEntries(entries);
	}
	
	/**
	 * Check if the given phone number belongs to the application user.
	 *
	 * @param phoneNumber the phone number
	 * @return true, if successful
	 * @throws EasyConferenceException the easy conference exception
	 */
	public boolean isPhoneOwner(String phoneNumber) throws EasyConferenceException {
		LoginFacade fac = new LoginFacade(this.context);
		PhoneOwner phoneOwner = fac.getUserData();
		if(phoneOwner == null){
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		}
		String myPhoneNumber = phoneOwner.getPhoneNumber();
		DebugLogger.getInstance().debug(getClass(), "isPhoneOwner()", AutoConfigurationProxy.COUNTRY_CODE + phoneNumber + "=?" + myPhoneNumber);
		// The country code is prepended before the comparison; a null stored phone number throws
		// here.
		return myPhoneNumber.equals(AutoConfigurationProxy.COUNTRY_CODE + phoneNumber);
	}
}
