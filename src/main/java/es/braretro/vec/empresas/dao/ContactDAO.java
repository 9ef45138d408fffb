/*
 * Contract for contact lookups and edits, and for call history: adding history entries, removing a
 * frequent entry and reading three frequent lists. Every method reports storage failures through
 * DAOException.
 */
package es.braretro.vec.empresas.dao;

import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

public interface ContactDAO {

    /**
     * Looks up one contact from an input number and a second string argument; the SQLite
     * implementation answers it through getCachedContact.
     */
    public Contact getContact(String inputNumber, String nameRanking) throws DAOException;

    public List<Contact> getContacts(String number) throws DAOException;

    public Contact getContactByName(String pattern) throws DAOException;

    public void addContact(Contact contact) throws DAOException;

    public void updateContact(Contact contact) throws DAOException;

    public void deleteContact(Contact contact) throws DAOException;

    /**
     * Takes a concrete ArrayList rather than a List, so callers must pass that type.
     */
    public void addHistoryEntries(ArrayList<HistoryEntry> hentries) throws DAOException;

    public void removeFrequentEntry(HistoryEntry historyEntry) throws DAOException;

    /**
     * Get frequent contacts
     */
    public List<HistoryEntry> getFrequentContacts() throws DAOException;

    /**
     * Get Raw Contacts frequents
     */
    public List<HistoryEntry> getFrequentRawContacts() throws DAOException;

    /**
     * Get all frequent entries
     */
    public List<HistoryEntry> getFrequentEntries() throws DAOException;
}
