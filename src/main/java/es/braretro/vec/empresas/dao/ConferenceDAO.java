/*
 * Contract for conference persistence: queries by month, day or date range, single lookups by
 * local or PBX identifier, create, update and delete, alarm bookkeeping and conflict detection.
 * Apart from the existence check, each method is declared public; all report storage failures
 * through DAOException.
 */
package es.braretro.vec.empresas.dao;

import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.Conference;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface ConferenceDAO {
    public List<Conference> getConferences() throws DAOException;

    /**
     * The month and day queries take a Calendar rather than a pair of dates, so the caller picks
     * the period through that object.
     */
    public List<Conference> getMonthConferences(Calendar calendar) throws DAOException;

    public List<Conference> getDayConferences(Calendar calendar) throws DAOException;

    /**
     * Both this method and getConferencesInRange take the same two dates; they differ only in how
     * the implementation queries them.
     */
    public List<Conference> getConferences(Date initDate, Date endDate) throws DAOException;

    public List<Conference> getConferencesInRange(Date initDate, Date endDate) throws DAOException;

    /**
     * Get conferences in the time slot between the given dates.
     * 
     * @return list of Conference
     * @throws DAOException
     */
    public List<Conference> getTimeSlotConferences(Date initDate, Date endDate) throws DAOException;

    public Conference getConference(long conferenceId) throws DAOException;

    public Conference getConferenceWithTimeInfo(long conferenceId) throws DAOException;

    public long addConference(Conference conference) throws DAOException;

    public void updateConference(Conference conference) throws DAOException;

    public void deleteConference(Conference conference) throws DAOException;

    public void removeConferenceAlarm(long conferenceId) throws DAOException;

    public List<Long> getAlarmConferencesPending() throws DAOException;

    public List<Conference> getConflictConferences(Conference conference) throws DAOException;

    /**
     * Answers only whether a match exists; getConferenceByPbxConferenceId returns the matching
     * conference itself.
     */
    boolean existsConferenceWithPbxConferenceId(long pbxConferenceId) throws DAOException;

    public Conference getConferenceByPbxConferenceId(long pbxConferenceId) throws DAOException;
}
