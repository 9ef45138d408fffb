/*
 * Contract for contact-group persistence: listing, lookup by id or name pattern, create, update
 * and delete, and frequent-group history.
 */
package es.braretro.vec.empresas.dao;

import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.HistoryEntry;

import java.util.List;

public interface GroupDAO {
    public List<Group> getGroups() throws DAOException;

    public Group getGroup(long groupId) throws DAOException;

    public Group getGroupByName(String pattern) throws DAOException;

    public void addGroup(Group group) throws DAOException;

    public void updateGroup(Group group) throws DAOException;

    public void deleteGroup(Group group) throws DAOException;

    public List<HistoryEntry> getFrequentGroups() throws DAOException;

    /**
     * Declares no DAOException, unlike the other methods, so implementations cannot throw that
     * checked exception here.
     */
    public String getGroupImagePath(long id);
}
