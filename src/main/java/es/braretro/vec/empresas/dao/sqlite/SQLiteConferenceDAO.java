/*
 * Implements the conference contract over the local SQLite layer by forwarding every call to a
 * freshly built DataBaseAccess created from the stored Android Context. Arguments and return
 * values pass through untouched, and no exception is caught here, so query logic, date handling
 * and conflict rules all live in DataBaseAccess. Instances come from SQLiteDAOFactory, which
 * creates a new one per request, and they keep no state but the Context.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.Context;

import es.braretro.vec.empresas.dao.ConferenceDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.Conference;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SQLiteConferenceDAO implements ConferenceDAO {

    /**
     * Context used to build each DataBaseAccess; it is set once in the constructor and never
     * changed by this class.
     */
    private Context context;

    public SQLiteConferenceDAO(Context context) {
        this.context = context;
    }

    @Override
    public List<Conference> getConferences() throws DAOException {
        // A new DataBaseAccess per call keeps no accessor between calls; the list is returned
        // exactly as DataBaseAccess produced it.
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getConferences();
    }

    @Override
    public List<Conference> getMonthConferences(Calendar calendar) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // The Calendar is forwarded as is; which month it selects is decided by DataBaseAccess.
        return dba.getMonthConferences(calendar);
    }

    @Override
    public List<Conference> getDayConferences(Calendar calendar) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getDayConferences(calendar);
    }

    @Override
    public List<Conference> getConferences(Date initDate, Date endDate) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // This method and getConferencesInRange forward the same two dates to different
        // DataBaseAccess queries.
        return dba.getConferences(initDate, endDate);
    }

    /**
     * The only synchronized method here: it locks this DAO instance, so it serializes calls made
     * through the same object, while DAOs obtained from separate factory calls do not block each
     * other.
     */
    @Override
    public synchronized List<Conference> getConferencesInRange(Date initDate, Date endDate)
        throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getConferencesInRange(initDate, endDate);
    }

    @Override
    public List<Conference> getTimeSlotConferences(Date initDate, Date endDate)
        throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getTimeSlotConferences(initDate, endDate);
    }

    @Override
    public Conference getConference(long conferenceId) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getConference(conferenceId);
    }

    @Override
    public Conference getConferenceWithTimeInfo(long conferenceId) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getConferenceWithTimeInfo(conferenceId);
    }

    @Override
    public long addConference(Conference conference) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // Returns the long produced by DataBaseAccess.addConference without change.
        return dba.addConference(conference);
    }

    @Override
    public void updateConference(Conference conference) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.updateConference(conference);
    }

    @Override
    public void deleteConference(Conference conference) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.deleteConference(conference);
    }

    @Override
    public void removeConferenceAlarm(long confId) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // The interface names this parameter conferenceId; confId is the same value, forwarded as
        // is.
        dba.removeConferenceAlarm(confId);
    }

    @Override
    public List<Long> getAlarmConferencesPending() throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getAlarmConferencesPending();
    }

    @Override
    public List<Conference> getConflictConferences(Conference conference) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // Which conferences count as conflicting is decided by DataBaseAccess; this method only
        // forwards the conference.
        return dba.getConflictConferences(conference);
    }

    @Override
    public boolean existsConferenceWithPbxConferenceId(long pbxConferenceId) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.existsConferenceWithPbxConferenceId(pbxConferenceId);
    }

    @Override
    public Conference getConferenceByPbxConferenceId(long pbxConferenceId) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getConferenceByPbxConferenceId(pbxConferenceId);
    }

}
