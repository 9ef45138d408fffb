/*
 * Sits between callers and GroupDAO for group storage: each public method checks its argument,
 * passes the call to the DAO and rethrows any DAOException wrapped in EasyConferenceException, so
 * callers deal with one exception type. The existence checks reuse the DAO lookups and treat a
 * null result as absence. Frequent groups come back from the DAO as history entries and are
 * rebuilt here as lightweight Group objects.
 */
package es.braretro.vec.empresas.service;

import es.braretro.vec.empresas.dao.GroupDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.HistoryEntry;
import es.braretro.vec.empresas.model.RawContact;

import java.util.ArrayList;
import java.util.List;

public class GroupService {

    /**
     * Set once by the constructor; every operation goes through it.
     */
    private GroupDAO dao;

    
    public GroupService(GroupDAO dao){
        this.dao = dao;
    }


    public List<Group> getGroups() throws EasyConferenceException {

        try {

            return dao.getGroups();

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public Group getGroup(long id) throws EasyConferenceException {

        // Only negative ids are rejected, so zero still reaches the DAO.
        if (id < 0L) throw new EasyConferenceException("Cannot search for a group with an invalid id: " + id);

        try {

            return dao.getGroup(id);

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public Group getGroupByName(String name) throws EasyConferenceException {

        // A null name is refused before the DAO is asked; an empty string is passed on.
        if (name == null) throw new EasyConferenceException("Cannot search for a group with an invalid name: " + name);

        try {

            return dao.getGroupByName(name);

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public String getGroupImagePath(long id) throws EasyConferenceException {

        if (id < 0L) throw new EasyConferenceException("Cannot search for a group with an invalid id: " + id);

        // This DAO call sits outside any try block, and its result goes straight back to the
        // caller.
        return dao.getGroupImagePath(id);

    }


    public void addGroup(Group group) throws EasyConferenceException {

        if (group == null) throw new EasyConferenceException("Cannot add a null group");

        try {

            dao.addGroup(group);

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public void updateGroup(Group group) throws EasyConferenceException {

        if (group == null) throw new EasyConferenceException("Cannot update a null group");

        try {

            dao.updateGroup(group);

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public void deleteGroup(Group group) throws EasyConferenceException {

        if (group == null) throw new EasyConferenceException("Cannot delete a null group");

        try {

            dao.deleteGroup(group);

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public boolean existsGroup(Group group) throws EasyConferenceException {

        if (group == null) throw new EasyConferenceException("Cannot search for a null group");

        try {

            // A group counts as existing when the DAO finds a group for its id; no other field of
            // the passed group is compared.
            return dao.getGroup(group.getId()) != null;

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public boolean isGroupNameUsed(String name) throws EasyConferenceException {

        if (name == null) throw new EasyConferenceException("Cannot search for a null name");

        try {

            // True when the DAO finds any group that already carries this name.
            return dao.getGroupByName(name) != null;

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }


    public List<Group> getFrequentGroups() throws EasyConferenceException {

        ArrayList<Group> result = new ArrayList<Group>();

        try {

            // History entries carry the id as a string, so it is parsed back to a long for each
            // Group.
            List<HistoryEntry> entries = dao.getFrequentGroups();

            for (HistoryEntry entry : entries){

                // Each Group gets empty contact and raw-contact lists, so only id and name are
                // filled. An id string that is not a valid long throws NumberFormatException,
                // which this catch does not convert.
                result.add(new Group(
                            Long.parseLong(entry.getId()),
                            entry.getName(),
                            new ArrayList<Contact>(0),
                            new ArrayList<RawContact>(0)
                        ));

            }

            return result;

        } catch (DAOException e) {

            throw new EasyConferenceException(e);

        }

    }

}
