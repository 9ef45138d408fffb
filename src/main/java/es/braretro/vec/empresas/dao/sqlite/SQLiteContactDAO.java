/*
 * SQLite-backed contact and history access. The getContact, history and frequent-list methods each
 * build a new DataBaseAccess from the stored Context and forward to it. The other five methods
 * never touch storage: getContacts and getContactByName return null, and the add, update and
 * delete methods return without any effect.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.Context;

import es.braretro.vec.empresas.dao.ContactDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

public class SQLiteContactDAO implements ContactDAO {

    private Context context;

    public SQLiteContactDAO(Context context) {
        this.context = context;
    }

    @Override
    public Contact getContact(String inputNumber, String nameRanking) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // The contract's getContact is answered by DataBaseAccess.getCachedContact, with both
        // arguments forwarded in order.
        return dba.getCachedContact(inputNumber, nameRanking);
    }

    @Override
    public List<Contact> getContacts(String number) throws DAOException {
        // Returns null for every number without querying, so a caller receives null rather than an
        // empty list.
        return null;
    }

    @Override
    public Contact getContactByName(String pattern) throws DAOException {
        return null;
    }

    /**
     * Returns immediately; the contact passed in is not stored.
     */
    @Override
    public void addContact(Contact contact) throws DAOException {
    }

    @Override
    public void updateContact(Contact contact) throws DAOException {
    }

    @Override
    public void deleteContact(Contact contact) throws DAOException {
    }

    @Override
    public List<HistoryEntry> getFrequentContacts() throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getFrequentContacts();
    }

    @Override
    public List<HistoryEntry> getFrequentRawContacts() throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getFrequentRawContacts();
    }

    @Override
    public List<HistoryEntry> getFrequentEntries() throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getFrequentEntries();
    }

    @Override
    public void addHistoryEntries(ArrayList<HistoryEntry> hentries) throws DAOException {
        // The ArrayList is handed to DataBaseAccess as is; what happens on an empty or null list
        // depends on that class.
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.addHistoryEntries(hentries);
    }

    @Override
    public void removeFrequentEntry(HistoryEntry historyEntry) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.removeFrequentEntry(historyEntry);
    }

}
