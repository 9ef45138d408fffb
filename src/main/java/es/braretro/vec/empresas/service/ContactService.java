package es.braretro.vec.empresas.service;

import es.braretro.vec.empresas.dao.ContactDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.HistoryEntry;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactService {
	
	/** Contact DAO reference */
	private ContactDAO dao;
	
	public ContactService(ContactDAO dao) {
		this.dao = dao;
	}
	
	/**
	 * Returns the contacts with the specified pattern.
	 * 
	 * @param pattern Pattern to search
	 * @return List of contacts that match the pattern
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Contact> getContacts(String pattern) throws EasyConferenceException {
		try {
			return dao.getContacts(pattern);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the contact with the specified id.
	 * 
	 * @param id Id of the contact
	 * @return Contact with the specified id
	 * @throws EasyConferenceException If an error happens
	 */
	public Contact getContact(String id, String rawId) throws EasyConferenceException {
		if (id == null)
			throw new EasyConferenceException("Cannot search for a contact with null id");
		
		try {
			return dao.getContact(id, rawId);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the Contact with the specified name.
	 * 
	 * @param name Name to search
	 * @return Contact with the specified name
	 * @throws EasyConferenceException If an error happens
	 */
	public Contact getContactByName(String name) throws EasyConferenceException {
		if (name == null)
			throw new EasyConferenceException("Cannot search for a contact with an invalid name: " + name);
		
		try {
			return dao.getContactByName(name);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Adds a new contact to the persistence system.
	 * 
	 * @param contact Contact to add
	 * @throws EasyConferenceException If an error happens
	 */
	public void addContact(Contact contact) throws EasyConferenceException {
		if (contact == null)
			throw new EasyConferenceException("Cannot add a null contact");
		
		try {
			dao.addContact(contact);
		
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Updates a contact contained in the persistence system.
	 * 
	 * @param contact Contact to update
	 * @throws EasyConferenceException If an error happens
	 */
	public void updateContact(Contact contact) throws EasyConferenceException {
		if (contact == null)
			throw new EasyConferenceException("Cannot update a null contact");
		
		try {
			dao.updateContact(contact);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Deletes a contact from the persistence system.
	 * 
	 * @param contact Contact to delete
	 * @throws EasyConferenceException If an error happens
	 */
	public void deleteContact(Contact contact) throws EasyConferenceException {
		if (contact == null)
			throw new EasyConferenceException("Cannot delete a null contact");
		
		try {
			dao.deleteContact(contact);
		
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns a boolean flag to indicate if the contact exists in the
	 * persistence system.
	 * 
	 * @param contact Contact to evaluate
	 * @return Flag indicating the contact existence
	 * @throws EasyConferenceException If an error happens
	 */
	public boolean existsContact(Contact contact) throws EasyConferenceException {
		if (contact == null)
			throw new EasyConferenceException("Cannot search for a null contact");
		
		try {
			return (dao.getContact(contact.getId(), contact.getRawId()) != null);
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns whether the contact name is being used by other
	 * contacts.
	 * 
	 * @param name Contact name to search
	 * @return Flag indicating if the contact name used
	 * @throws EasyConferenceException If an error happens
	 */
	public boolean isContactNameUsed(String name) throws EasyConferenceException {
		if (name == null)
			throw new EasyConferenceException("Cannot search for a null name");
		
		try {		
			return (dao.getContactByName(name) != null);
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}

	/**
	 * Returns the list of frequent contacts.
	 * 
	 * @return List of frequently-used contacts
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Contact> getFrequentContacts() throws EasyConferenceException {
		ArrayList<Contact> result = new ArrayList<Contact>();
		
		try {
			// Each history entry is turned into a Contact, with its raw id copied, so callers get
			// the same type as from a contact search.
			List<HistoryEntry> entries = dao.getFrequentContacts();
			Contact c;
			
			for (HistoryEntry entry : entries) {
				c = new Contact(entry.getId(), entry.getName(), entry.getData());
				c.setRawId(entry.getRawId());
				result.add(c);
			}
			
			return result;
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the list of frequent raw contacts.
	 * 
	 * @return List of frequently-used raw contacts
	 * @throws EasyConferenceException If an error happens
	 */
	public List<RawContact> getFrequentRawContacts() throws EasyConferenceException {
		ArrayList<RawContact> result = new ArrayList<RawContact>();
		
		try {
			List<HistoryEntry> entries = dao.getFrequentRawContacts();
			
			for (HistoryEntry entry : entries) {
				// Only the name of the history entry is carried into the raw contact.
				result.add(new RawContact(entry.getName()));
			}
			
			return result;
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the list of frequent entries.
	 * 
	 * @return List of frequently-used entries
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Nameable> getFrequentEntries() throws EasyConferenceException {
		ArrayList<Nameable> result = new ArrayList<Nameable>();
		
		try {
			List<HistoryEntry> entries = dao.getFrequentEntries();
			Contact c;

			for (HistoryEntry entry : entries) {
				// Entry type: 0 contact, 1 raw contact, 2 group
				switch (entry.getType()) {
					case 0:
						c = new Contact(entry.getId(), entry.getName(), entry.getData());
						c.setRawId(entry.getRawId());
						result.add(c);
						break;
						
					case 1:
						result.add(new RawContact(entry.getName()));
						break;
						
					case 2:
						// Group entries store their numeric group id as a string. A non-numeric id
						// makes parseLong throw NumberFormatException, which is not wrapped in
						// EasyConferenceException. The group is returned with empty member lists.
						result.add(new Group(Long.parseLong(entry.getId()), entry.getName(), new ArrayList<Contact>(0), new ArrayList<RawContact>(0)));
						break;
				}
			}
			
			return result;
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Adds the given contacts or groups to the frequently-used entries.
	 * 
	 * @param entries List of entries to add
	 * @throws EasyConferenceException If an error happens
	 */
	public void addHistoryEntries(Collection<Nameable> entries) throws EasyConferenceException {
		ArrayList<HistoryEntry> hentries = new ArrayList<HistoryEntry>();
		
		// The type codes written here must match those read in getFrequentEntries: 0 contact, 1
		// raw contact, 2 group. Each entry is written with a count of 1.
		for (Nameable entry : entries) {
			if (entry instanceof Contact) {
				Contact contact = (Contact)entry;
				hentries.add(new HistoryEntry(contact.getId(), contact.getRawId(), contact.getName(), contact.getPhoneNumber(), 1L, 0));
				
			} else if (entry instanceof RawContact) {
				RawContact contact = (RawContact)entry;
				// Raw contacts have no contact ids, so "0" fills both id fields and the entry is
				// identified by its name and number.
				hentries.add(new HistoryEntry("0", "0", contact.getName(), contact.getPhoneNumber(), 1L, 1));
				
			} else {
				Group group = (Group)entry;
				// The group id is stored as text so that getFrequentEntries can parse it back with
				// Long.parseLong. Groups have no phone number, so the number is empty.
				hentries.add(new HistoryEntry("" + group.getId(), "0", group.getName(), "", 1L, 2));
			}
		}
		
		try {
			dao.addHistoryEntries(hentries);
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Removes the specified entry from the history list.
	 * 
	 * @param entry Entry to remove
	 * @throws EasyConferenceException If an error happens
	 */
	public void removeFrequentEntry(Nameable entry) throws EasyConferenceException {
		try {
			// The entry to remove is rebuilt with the same fields and type codes as in
			// addHistoryEntries, so both must change together for the removal to match.
			if (entry instanceof Contact) {
				Contact contact = (Contact)entry;
				dao.removeFrequentEntry(new HistoryEntry(contact.getId(), contact.getRawId(), contact.getName(), contact.getPhoneNumber(), 1L, 0));
				
			} else if (entry instanceof RawContact) {
				RawContact contact = (RawContact)entry;
				dao.removeFrequentEntry(new HistoryEntry("0", "0", contact.getName(), contact.getPhoneNumber(), 1L, 1));
				
			} else {
				Group group = (Group)entry;
				dao.removeFrequentEntry(new HistoryEntry("" + group.getId(), "0", group.getName(), "", 1L, 2));
			}
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
}
