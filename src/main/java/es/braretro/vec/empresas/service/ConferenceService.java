package es.braretro.vec.empresas.service;

import es.braretro.vec.empresas.dao.ConferenceDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Conference service to perform operations in the conference layer.
 */
public class ConferenceService {
	
	/** Conference DAO reference */
	private ConferenceDAO dao;
	
	public ConferenceService(ConferenceDAO dao) {
		this.dao = dao;
	}

	/**
	 * Returns all conferences.
	 * 
	 * @return List of conferences
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getConferences() throws EasyConferenceException {
		try {
			return dao.getConferences();
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the specified conferences for a month.
	 * 
	 * @param selectedCalendar Calendar with the specified month
	 * @return List of conferences for the month
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getMonthConferences(Calendar selectedCalendar) throws EasyConferenceException {
		try {
			return dao.getMonthConferences(selectedCalendar);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the specificed conferences for a day.
	 * 
	 * @param selectedCalendar Calendar with the specified day
	 * @return List of conferences for a day
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getDayConferences(Calendar selectedCalendar) throws EasyConferenceException {
		try {
			return dao.getDayConferences(selectedCalendar);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns all conferences that are overlapped with the time interval.
	 * 
	 * @param fromDate Origin date
	 * @param toDate Destination date
	 * @return List of conferences in the time interval
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getConferences(Date fromDate, Date toDate) throws EasyConferenceException {
		try {
			return dao.getConferences(fromDate, toDate);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns all conferences that are within the time interval.
	 * 
	 * @param fromDate Start of time interval
	 * @param toDate End of time interval
	 * @return List of conferences in the time interval
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getConferencesInRange(Date fromDate, Date toDate) throws EasyConferenceException {
		try {
			return dao.getConferencesInRange(fromDate, toDate);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the conferences with scheduled time except the specified range.
	 * 
	 * @param fromDate Origin date
	 * @param toDate Destination date
	 * @return List of conferences with scheduled time except the time interval
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getTimeSlotConferences(Date fromDate, Date toDate) throws EasyConferenceException {
		try {
			return dao.getTimeSlotConferences(fromDate, toDate);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the conference with the specified identifier.
	 * 
	 * @param id Conference identifier
	 * @return Conference stored in the DAO
	 * @throws EasyConferenceException If an error happens
	 */
	public Conference getConference(long id) throws EasyConferenceException {
		if (id < 0)
			throw new EasyConferenceException("Cannot search for a conference with an invalid id: " + id);
		
		try {
			return dao.getConference(id);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the conference with the specified identifier, including
	 * time information.
	 * 
	 * @param id Conference identifier
	 * @return Conference stored in the DAO
	 * @throws EasyConferenceException If an error happens
	 */
	public Conference getConferenceWithTimeInfo(long id) throws EasyConferenceException {
		if (id < 0)
			throw new EasyConferenceException("Cannot search for a conference with an invalid id: " + id);
		
		try {
			return dao.getConferenceWithTimeInfo(id);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Adds a new conference to the persistence system.
	 * 
	 * @param conference Conference to add
	 * @return Identifier assigned to the new conference
	 * @throws EasyConferenceException If an error happens
	 */
	public long addConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot add a null conference");
		
		try {
			return dao.addConference(conference);
		
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Updates a conference contained in the persistence system.
	 * 
	 * @param conference Conference to update
	 * @throws EasyConferenceException If an error happens
	 */
	public void updateConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot update a null conference");
		
		try {
			dao.updateConference(conference);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Deletes a conference from the persistence system.
	 * 
	 * @param conference Conference to delete
	 * @throws EasyConferenceException If an error happens
	 */
	public void deleteConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot delete a null conference");
		
		try {
			dao.deleteConference(conference);
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns a boolean flag to indicate if the conference exists in the
	 * persistence system.
	 * 
	 * @param conference Conference to evaluate
	 * @return Flag indicating the conference existence
	 * @throws EasyConferenceException If an error happens
	 */
	public boolean existsConference(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot search for a null conference");
		
		try {
			return (dao.getConference(conference.getId()) != null);
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns a flag indicating if the scheduled time of the conference is in
	 * use by another conference.
	 * 
	 * @param conference Conference to evaluate
	 * @return Flag indicating if the scheduled time is in use
	 * @throws EasyConferenceException If an error happens
	 */
	public boolean isScheduledTimeInUse(Conference conference) throws EasyConferenceException {
		if (conference == null)
			throw new EasyConferenceException("Cannot process a null conference");
		
		return isScheduledTimeInUse(conference.getId(), conference.getStartTimestamp(), conference.getEndTimestamp());
	}
	
	/**
	 * Returns a flag indicating if the scheduled time is in use by another
	 * conference. The conference id is required to force its exclusion from the
	 * persisted conferences where the time is used.
	 * 
	 * @param conferenceId Id of the conference
	 * @param startTimestampMillis Start time milliseconds
	 * @param endTimestampMillis End time milliseconds
	 * @return Flag indicating if the scheduled time is in use
	 * @throws EasyConferenceException If an error happens
	 */
	public boolean isScheduledTimeInUse(long conferenceId, long startTimestampMillis, long endTimestampMillis) throws EasyConferenceException {
		// Every stored conference is loaded and scanned in memory, so the cost grows with the
		// whole table rather than with the time range.
		List<Conference> conferenceList = getConferences();
		long startTime = 0;
		long endTime = 0;
		boolean timeUsed = false;
		
		for (Conference c : conferenceList) {
			// The conference being evaluated is skipped by id, so rescheduling an existing
			// conference does not conflict with its own stored slot.
			if (c.getId() != conferenceId) {
				startTime = c.getStartTimestamp();
				endTime = c.getEndTimestamp();
				
				// Check if the time range is being used
				if ((startTimestampMillis >= startTime && startTimestampMillis < endTime) ||
					(endTimestampMillis > startTime && endTimestampMillis <= endTime) ||
					(startTimestampMillis < startTime && endTimestampMillis > endTime)) {
					timeUsed = true;
					// The first conflict is enough, so the scan stops there. An empty list yields
					// false.
					break;
				}
			}
		}
		
		return timeUsed;
	}
	
	/**
	 * Returns the list of conferences that cause time conflicts with the
	 * specified conference.
	 * 
	 * @param conference Conference to evaluate
	 * @return List of conflict conferences
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Conference> getConflictConferences(Conference conference) throws EasyConferenceException {
		try {
			return dao.getConflictConferences(conference);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Removes the alarm of a conference.
	 * 
	 * @param confId Conference identifier
	 * @throws EasyConferenceException If an error happens
	 */
	public void removeConferenceAlarm(long confId) throws EasyConferenceException {
		try {
			dao.removeConferenceAlarm(confId);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Returns the identifier of the conferences with alarm.
	 * 
	 * @return List of conferences with alarm
	 * @throws EasyConferenceException If an error happens
	 */
	public List<Long> getAlarmConferencesPending() throws EasyConferenceException {
		try {
			return dao.getAlarmConferencesPending();
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
	
	/**
	 * Synchronizes the local conference information with the received from the
	 * server.
	 * 
	 * @param ownConferences List of conferences received from the server
	 * @throws EasyConferenceException If an error happens
	 */
	public void synchronizeOwnConferences(List<Conference> ownConferences) throws EasyConferenceException {
		Conference storedConference;
		
		// Conferences are matched on the PBX id, not the local id, because conferences received
		// from the server carry only the PBX id.
		for (Conference conf : ownConferences) {
			// Check the existence of the conference
			if (!existsConferenceWithPbxConferenceId(conf.getPbxConferenceId()))
				addConference(conf);
			else {
				// The conference is re-read even though the existence check passed. If this read
				// returns null, the conference is added instead of updated.
				storedConference = getConferenceByPbxConferenceId(conf.getPbxConferenceId());
				DebugLogger.getInstance().debug(getClass(), "synchornizeOwnConfrences()", "Stored conference: " + storedConference + ", conf: " + conf);
				if (storedConference != null) {
					// Local-only fields are copied from the stored row, namely the local id, the
					// alarm flag and the calendar id. This keeps the server data from wiping them
					// and lets the update target the stored row.
					conf.setId(storedConference.getId());
					conf.setAlarm(storedConference.hasAlarm());
					conf.setCalendarId(storedConference.getCalendarId());
					updateConference(conf);
				} else {
					DebugLogger.getInstance().warning(getClass(), "synchronizeOwnConferences()", "No conference found for PBX conference id: " + conf.getPbxConferenceId());
					addConference(conf);
				}
			}
		}
	}
	
	/**
	 * Synchronizes the local conference information with the received from the
	 * server.
	 * 
	 * @param invitationConferences List of conferences received from the
	 *        server
	 * @throws EasyConferenceException If an error happens
	 */
	public void synchronizeInvitationConferences(List<Conference> invitationConferences) throws EasyConferenceException {
		Conference storedConference;
		
		// Check the conferences data to update the persistence system
		for (Conference conf : invitationConferences) {
			DebugLogger.getInstance().debug(getClass(), "synchronizeInvitationConferences()", "Processing conference: " + conf);
			
			// Check the existence of the conference
			if (!existsConferenceWithPbxConferenceId(conf.getPbxConferenceId())) {
				addConference(conf);
			} else {
				storedConference = getConferenceByPbxConferenceId(conf.getPbxConferenceId());
				
				if (storedConference != null) {
					// The local id, the alarm flag and the calendar id are kept from the stored
					// row before the update, so server data does not reset them.
					conf.setId(storedConference.getId());
					conf.setAlarm(storedConference.hasAlarm());
					conf.setCalendarId(storedConference.getCalendarId());
					updateConference(conf);
				} else {
					DebugLogger.getInstance().warning(getClass(), "synchronizeInvitationConferences()", "No conference found for PBX conference id: " + conf.getPbxConferenceId());
					addConference(conf);
				}
			}
		}
	}
	
	/**
	 * Returns a flag to indicate that a conference with the specified PBX id
	 * exists in the persistence system.
	 * 
	 * @param pbxConferenceId Internal conference identifier
	 * @return Flag indicating the existence of a conference with the id
	 * @throws EasyConferenceException If an error happens
	 */
	private boolean existsConferenceWithPbxConferenceId(long pbxConferenceId) throws EasyConferenceException {
		try {
			return dao.existsConferenceWithPbxConferenceId(pbxConferenceId);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}

	/**
	 * Returns the conference with the specified PBX identifier.
	 * 
	 * @param pbxConferenceId PBX identifier
	 * @return Conference stored with the specified PBX identifier
	 * @throws EasyConferenceException If an error happens
	 */
	public Conference getConferenceByPbxConferenceId(long pbxConferenceId) throws EasyConferenceException {
		try {
			return dao.getConferenceByPbxConferenceId(pbxConferenceId);
			
		} catch (DAOException e) {
			throw new EasyConferenceException(e);
		}
	}
}
