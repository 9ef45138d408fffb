/*
 * Coordinates conference operations on the device by combining a local store (ConferenceService),
 * a remote scheduler (ConferenceSchedulerService), the participant history, the device calendar
 * and AlarmManager. For own conferences the usual order is: check the store, call the remote
 * scheduler, then persist locally, so a remote failure in start or schedule stores nothing.
 * Invitations skip the remote scheduler and only touch the store, the calendar and alarms. Every
 * alarm is a broadcast to ConferenceAlarmReceiver whose request code is the conference id cast to
 * int, and that shared key is what lets cancelAlarmManager remove an alarm set by another method.
 * launchSynchronization pulls the server list, matches participants to phone contacts, stores own
 * conferences and invitations separately, and prunes upcoming local conferences the server no
 * longer has.
 */
package es.braretro.vec.empresas.facade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.exception.IdAlreadyUsedException;
import es.braretro.vec.empresas.exception.IdDoesntExistException;
import es.braretro.vec.empresas.exception.PhoneOwnerNotFound;
import es.braretro.vec.empresas.exception.ScheduledTimeInUseException;
import es.braretro.vec.empresas.integration.AutoConfigurationProxy;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.receiver.ConferenceAlarmReceiver;
import es.braretro.vec.empresas.service.CalendarService;
import es.braretro.vec.empresas.service.ConferenceSchedulerService;
import es.braretro.vec.empresas.service.ConferenceService;
import es.braretro.vec.empresas.util.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one ConferenceService built at construction. CalendarService, ConferenceSchedulerService,
 * PeopleFacade and LoginFacade are created fresh inside each call that needs them, all from the
 * same Context.
 */
public class ConferenceFacade {
	
    private final ConferenceService conferenceSvc;
    
    /**
     * Used to build per-call services, alarm intents and the AlarmManager system service, so it
     * must outlive this facade's use.
     */
    private final Context context;
    
	private final Object smsLocker;
	
	private int smsCounter;

    public ConferenceFacade(Context context) {
    	this.context = context;
    	smsLocker = new Object();
    	// The DAO factory is obtained per context and supplies the conference DAO that backs every
    	// store query made by this facade.
    	AbstractDAOFactory daoFact = AbstractDAOFactory.getInstance(context);
    	conferenceSvc = new ConferenceService(daoFact.getConferenceDAO());
    }
    
    public List<Conference> getConferences() throws EasyConferenceException {
    	return conferenceSvc.getConferences();
    }
    
    /**
     * Returns conferences whose start is strictly before the current time, newest first. A
     * conference starting at exactly the instant read for it lands in neither this list nor
     * getScheduledConferences.
     */
    public List<Conference> getPreviousConferences() throws EasyConferenceException {
    	List<Conference> previousConferences = new ArrayList<Conference>();
    	List<Conference> allConferences = conferenceSvc.getConferences();
    	for (Conference conf : allConferences) {
   			// The current time is read again for each conference, so in a long list a later item
   			// is compared against a slightly later instant than an earlier one.
   			long now = Calendar.getInstance().getTimeInMillis();
    		if (conf.getStartTimestamp() < (now)) {
    			previousConferences.add(conf);
    		}
    	}
    	
    	Collections.sort(previousConferences, new Comparator<Conference>() {
    	    @Override
    	    public int compare(Conference object1, Conference object2)
    	    {
    	        // Sorts by start time, descending. Example: with starts 100 and 200, object1=100
    	        // and object2=200 gives 1, so the 200 entry comes first.
    	        return object2.getStartTimestamp() < object1.getStartTimestamp() ? -1
    	                : (object2.getStartTimestamp() == object1.getStartTimestamp() ? 0 : 1);
    	    }
    	});
    	
    	return previousConferences;
    }
    
    /**
     * Returns conferences whose start is strictly after the current time, soonest first, filtered
     * by the same per-item time read as getPreviousConferences.
     */
    public List<Conference> getScheduledConferences() throws EasyConferenceException {
    	List<Conference> scheduledConferences = new ArrayList<Conference>();
    	List<Conference> allConferences = conferenceSvc.getConferences();
    	for (Conference conf : allConferences) {
   			long now = Calendar.getInstance().getTimeInMillis();
    		if (conf.getStartTimestamp() > (now)) {
    			scheduledConferences.add(conf);
    		}
    	}
    	
    	Collections.sort(scheduledConferences, new Comparator<Conference>() {
    	    @Override
    	    public int compare(Conference object1, Conference object2)
    	    {
    	        // Sorts by start time, ascending. Example: object1=100 and object2=200 gives -1,
    	        // so 100 comes first; equal starts keep their relative order because
    	        // Collections.sort is stable.
    	        return object1.getStartTimestamp() < object2.getStartTimestamp() ? -1
    	                : (object1.getStartTimestamp() == object2.getStartTimestamp() ? 0 : 1);
    	    }
    	});
    	
    	return scheduledConferences;
    }
    
    public List<Conference> getMonthConferences(Calendar selectedCalendar) throws EasyConferenceException {
    	return conferenceSvc.getMonthConferences(selectedCalendar);
	}
	
	public List<Conference> getDayConferences(Calendar selectedCalendar) throws EasyConferenceException {
		return conferenceSvc.getDayConferences(selectedCalendar);
	}
    
    public List<Conference> getConferences(Date from, Date to) throws EasyConferenceException {
        return conferenceSvc.getConferences(from, to);
    }
    
	public List<Conference> getTimeSlotConferences(Date from, Date to)
			throws EasyConferenceException {
		return conferenceSvc.getTimeSlotConferences(from, to);
	}
    
    public Conference getConference(long id) throws EasyConferenceException {
    	return conferenceSvc.getConference(id);
    }
    
    /**
     * Rejects a conference the store already reports as existing, adds its participants to the
     * history only when it is not an invitation, and returns the id assigned by the store.
     */
    public long addConference(Conference conference) throws EasyConferenceException {
    	if (conferenceSvc.existsConference(conference)) {
    		throw new IdAlreadyUsedException("Conference " + conference.getDescription() + " already exists.");
    	}
    	
    	// Add participants to history
    	Collection<Contact> contacts = conference.getContacts();
    	Collection<RawContact> rcontacts = conference.getRawContacts();
    	Collection<Group> groups = conference.getGroups();
    	
    	DebugLogger.getInstance().debug(getClass(), "addConference()", "Adding " + conference);
    	// Contacts, raw contacts and groups are merged into one Nameable list for the history
    	// call. Each getter must return a non-null collection, since the ArrayList copy
    	// constructor and addAll throw on null.
    	Collection<Nameable> entries = new ArrayList<Nameable>(contacts);
    	entries.addAll(rcontacts);
    	entries.addAll(groups);
    	
    	PeopleFacade pFac = new PeopleFacade(this.context);

    	if (!conference.isInvitation()) {
    		pFac.addHistoryEntries(entries);
    	}
    	
    	return conferenceSvc.addConference(conference);
    }

    public void updateConference(Conference conference) throws EasyConferenceException {
    	updateConference(conference, false);
    }
    
    /**
     * Passing true for isCheckedConflict means the caller has accepted an overlapping slot, so
     * only the existence check applies. Unlike addConference, this method records history even for
     * invitations.
     */
    public void updateConference(Conference conference, boolean isCheckedConflict) throws EasyConferenceException {
    	if (!conferenceSvc.existsConference(conference)) {
    		throw new IdDoesntExistException("Conference " + conference.getDescription() + " doesn't exist.");
    	}
    	if (conferenceSvc.isScheduledTimeInUse(conference) && !isCheckedConflict) {
        	throw new ScheduledTimeInUseException("There is another conference scheduled at this time.");
    	}
    	// Add participants to history
    	Collection<Contact> contacts = conference.getContacts();
    	Collection<RawContact> rcontacts = conference.getRawContacts();
    	Collection<Group> groups = conference.getGroups();
    	
    	Collection<Nameable> entries = new ArrayList<Nameable>(contacts);
    	entries.addAll(rcontacts);
    	entries.addAll(groups);
    	
    	PeopleFacade pFac = new PeopleFacade(this.context);
    	
    	pFac.addHistoryEntries(entries);

    	conferenceSvc.updateConference(conference);
    }
    
    public void deleteConference(Conference conference) throws EasyConferenceException {
    	if (!conferenceSvc.existsConference(conference)) {
    		throw new IdDoesntExistException("Conference " + conference.getDescription() + " doesn't exist.");
    	}
    	conferenceSvc.deleteConference(conference);
    }

    /**
     * Runs the existence and slot checks before the remote start. The conference is stored through
     * addConference only after the remote call returns, and addConference repeats the existence
     * check. Every EasyConferenceException is logged and rethrown unchanged.
     */
    public long startConference(Conference conference, boolean checkedConflict) throws EasyConferenceException { 
    	try {
        	if (conferenceSvc.existsConference(conference)) {
        		throw new IdAlreadyUsedException("Conference " + conference.getDescription() + " already exists.");
        	}
        	if (conferenceSvc.isScheduledTimeInUse(conference) && !checkedConflict) {
            	throw new ScheduledTimeInUseException("There is another conference scheduled at this time.");
        	}
	    	
	    	ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(this.context);
	    	schedulerSvc.startConference(conference);
	    	
	    	return addConference(conference);
    	} catch (EasyConferenceException e) {
    		DebugLogger.getInstance().error(getClass(), "startConference()", e.getMessage(), e);
    		throw e;
    	} 
    }
    
	/**
	 * Reloads the stored copy when any participant collection is null, so the remote end call and
	 * the local update both get complete participant lists.
	 */
	public void endConference(Conference conference) throws EasyConferenceException {

		if ((conference.getContacts() == null) || (conference.getGroups() == null)
				|| (conference.getRawContacts() == null)) {
			conference = getConference(conference.getId());
		}

		// The remote scheduler receives an end time two minutes in the future, and the store
		// receives the time without that margin. Example: now = 1,000,000 ms sends 1,120,000 and
		// stores 1,000,000.
		long marginTime = 120000; // 2 min (milisegundos)
		long endtime = Calendar.getInstance().getTimeInMillis() + marginTime;
		conference.setEndTimestamp(endtime);

		// A remote failure is held rather than thrown at once, so the local end time is still
		// saved with the conflict check bypassed; the failure is rethrown afterwards.
		EasyConferenceException onError = null;
		try {
			ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(this.context);
			schedulerSvc.endConference(conference);
		} catch (EasyConferenceException e) {
			onError = e;
		}
		
		conference.setEndTimestamp(endtime - marginTime);
		updateConference(conference, true);
		
		if (onError != null) {
			throw onError;
		}
		
    }
    
	/**
	 * Follows the same checks and remote-then-store order as startConference, then adds the
	 * calendar event and alarm. Those last two steps are reached only if the remote call and the
	 * store insert succeed.
	 */
	public void scheduleConference(Conference conference,
			boolean checkedConferenceConflict) throws EasyConferenceException {
		DebugLogger.getInstance().debug(getClass(), "scheduleConference()", "Scheduling conference: "+ conference);
		try {
			if (conferenceSvc.existsConference(conference)) {
				throw new IdAlreadyUsedException("Conference " + conference.getDescription() + " already exists.");
			}
			if (conferenceSvc.isScheduledTimeInUse(conference) && !checkedConferenceConflict) {
				throw new ScheduledTimeInUseException("There is another conference scheduled at this time.");
			}
			ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(this.context);
			schedulerSvc.scheduleConference(conference);
			long confId = addConference(conference);
			// The id returned by the store is written back to the conference, because the alarm
			// intent extra and request code below are built from getId().
			conference.setId(confId);
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(getClass(), "scheduleConference()", e.getMessage(), e);
			throw e;
		}

		// if calendar is selected, add the conference to the selected calendar
		if (conference.getCalendarId() != null) {
			DebugLogger.getInstance().debug(getClass(), "scheduleConference()", "Adding conference to calendar...");
			CalendarService calSvc = new CalendarService(this.context);
			// The event uses a fixed title and a body made of the description and the PBX phone
			// number. updateScheduledConference and cancelScheduledConference build an event from
			// the same fields when they delete it.
			CalendarEvent calEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription()
							+ " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), false);
			calSvc.addCalendarEvent(calEvent);
		}

		// if the user does not want an alarm, the alarm manager does not have to be configured
		// FIXME Get time margin from preferences or properties
		if (conference.hasAlarm()) {
			
			DebugLogger.getInstance().debug(getClass(), "scheduleConference()", "Adding conference to alarm manager...");
			// The request code is the conference id cast to int. A later getBroadcast with the
			// same receiver, request code and flags returns a matching PendingIntent, which is how
			// cancelAlarmManager locates this alarm.
			Intent intent = new Intent(this.context, ConferenceAlarmReceiver.class);
			intent.putExtra("conferenceAlarm", conference.getId());
			PendingIntent sender = PendingIntent.getBroadcast(this.context,
					(int) (conference.getId()), intent, 0);
			AlarmManager am = (AlarmManager) this.context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at the wall-clock start timestamp and wakes the device if it is
			// asleep.
			am.set(AlarmManager.RTC_WAKEUP,
					(conference.getStartTimestamp() - 0), sender);
		} else {
			DebugLogger.getInstance().debug(getClass(), "scheduleConference()", "No alarm setted for conference "+conference.getDescription()+"...");
		}
    }
    
	/**
	 * Updates a scheduled own conference. It compares the conference against the stored copy,
	 * calls the remote scheduler only when the times or participants differ, updates the store,
	 * and then replaces the calendar event and alarm.
	 */
	public void updateScheduledConference(Conference conference,
			boolean checkedConflict) throws EasyConferenceException {

		DebugLogger.getInstance().debug(getClass(), "updateScheduledConference()", "Updating scheduled conference: "+conference);
		
		// Shift the start time by one millisecond before comparing with the stored conference
		conference.setStartTimestamp(conference.getStartTimestamp() + 1);
		// The stored copy is read after the start shift. Example: a stored start of 5000 and an
		// unchanged input of 5000 become 5001 here, so the comparison below marks the scheduled
		// time as changed.
		Conference oldConference = getConference(conference.getId());
		
		DebugLogger.getInstance().debug(getClass(), "updateScheduledConference()", "OLD Conference: "+oldConference);
		
		ArrayList<Contact> oldConfContacts = new ArrayList<Contact>();
		if (oldConference.getContacts() != null) {
			oldConfContacts.addAll(oldConference.getContacts());
		}
		
		ArrayList<Contact> oldAllContacts = new ArrayList<Contact>(oldConfContacts);
		ArrayList<RawContact> oldAllRawContacts = new ArrayList<RawContact>(oldConference.getRawContacts());
		if (oldConference.getGroups() != null) {
			for (Group g : oldConference.getGroups()) {
				oldAllContacts.addAll(g.getContacts());
				oldAllRawContacts.addAll(g.getRawContacts());
			}
		}

		boolean onScheduledTimeChanged = false;

		// Any difference in start or end counts as a time change, which alone is enough to send
		// the update to the remote scheduler.
		if ((oldConference.getStartTimestamp() != conference.getStartTimestamp())
				|| (oldConference.getEndTimestamp() != conference.getEndTimestamp())) {
			onScheduledTimeChanged = true;
		}

		try {
			if (!conferenceSvc.existsConference(conference)) {
				throw new IdDoesntExistException("Conference " + conference.getDescription()
						+ " doesn't exist.");
			}
			
			if (conferenceSvc.isScheduledTimeInUse(conference)&& !checkedConflict) {
				throw new ScheduledTimeInUseException(
						"There is another conference scheduled at this time.");
			}

			// The participant collections are compared with equals. If the times are unchanged and
			// all three collections are equal, only the local store is updated.
			if ((onScheduledTimeChanged)
					|| !(oldConference.getContacts().equals(conference.getContacts()))
					|| !(oldConference.getRawContacts().equals(conference.getRawContacts()))
					|| !(oldConference.getGroups().equals(conference.getGroups()))
					) {
				
				ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(
						this.context);
				schedulerSvc.updateScheduledConference(conference);

			}
			
			// Passes checkedConflict through, so updateConference repeats the existence check and
			// applies the slot check under the same rule.
			updateConference(conference, checkedConflict);
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(getClass(), "updateScheduledConference()", e.getMessage(), e);
			throw e;
		}

		DebugLogger.getInstance().debug(getClass(), "updateScheduledConference()", "Old Conference calendar: "+oldConference.getCalendarId());
		DebugLogger.getInstance().debug(getClass(), "updateScheduledConference()", "Conference calendar: "+conference.getCalendarId());
		CalendarService calSvc = new CalendarService(this.context);
		// The old event is rebuilt from the stored values, so it is deleted even when the caller
		// changed the description, times or calendar. The alarm is then cancelled, and a new event
		// and alarm are set from the updated conference.
		if (oldConference.getCalendarId() != null) {
			CalendarEvent oldCalEvent = new CalendarEvent(oldConference
					.getCalendarId(),
					"Vodafone Easy Conference", oldConference
							.getDescription()
							+ " : "
							+ oldConference.getPbxConferencePhoneNumber(),
					oldConference.getStartTimestamp(),
					oldConference.getEndTimestamp(), oldConference.hasAlarm());
			calSvc.deleteCalendarEvent(oldCalEvent);
		}
		cancelAlarmManager(conference);

		
		// if calendar is selected, add the conference to the selected calendar
		if (conference.getCalendarId() != null) {
			CalendarEvent newCalEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription()
							+ " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), false);
			calSvc.addCalendarEvent(newCalEvent);
		}

		// FIXME Get time margin from preferences or properties
		if (conference.hasAlarm()) {
			DebugLogger.getInstance().debug(getClass(), "updateScheduledConference()", "Adding conference to alarm manager...");
			Intent intent = new Intent(this.context, ConferenceAlarmReceiver.class);
			intent.putExtra("conferenceAlarm", conference.getId());
			PendingIntent sender = PendingIntent.getBroadcast(this.context,
					(int) (conference.getId()), intent, 0);
			AlarmManager am = (AlarmManager) this.context
					.getSystemService(Context.ALARM_SERVICE);

			am.set(AlarmManager.RTC_WAKEUP,
					(conference.getStartTimestamp() - 0), sender);
		}
    }
    
    /**
     * Rebuilds a PendingIntent with the same receiver, request code and flags used when alarms are
     * set, so AlarmManager.cancel matches it. If no alarm was set, the cancel call has no effect.
     */
    private void cancelAlarmManager(Conference conference) {
		Intent intent = new Intent(this.context, ConferenceAlarmReceiver.class);
		intent.putExtra("conferenceAlarm", conference.getId());
		PendingIntent sender = PendingIntent.getBroadcast(this.context,
				(int) (conference.getId()), intent, 0);
		AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
    }
    
    /**
     * The remote cancel runs first, then the local delete. If either throws, the calendar event
     * and alarm are left in place. Cleanup uses the caller's object rather than a stored copy.
     */
    public void cancelScheduledConference(Conference conference) throws EasyConferenceException {
    	try {
	    	ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(this.context);
	    	schedulerSvc.cancelScheduledConference(conference);
	    	deleteConference(conference);
    	} catch (EasyConferenceException e) {
    		DebugLogger.getInstance().error(getClass(), "cancelScheduledConference(", e.getMessage(), e);
    		throw e;
    	}
    	
    	// delete conference event from the selected calendar
    	
    	DebugLogger.getInstance().debug(getClass(), "cancelScheduledConference()", "Cancel conference on calendar: "+conference.getCalendarId());
    	if (conference.getCalendarId() != null) {
			CalendarService calSvc = new CalendarService(this.context);
			CalendarEvent calEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription() + " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), conference.hasAlarm());
			calSvc.deleteCalendarEvent(calEvent);
		}
    	
    	cancelAlarmManager(conference);
    }

	public CharSequence[] getCalendars() {
		CalendarService calSvc = new CalendarService(context);
		return calSvc.getCalendars();
	}

	/**
	 * A null name or "NONE" means no calendar was chosen and maps to null, which the schedule and
	 * invitation methods read as "add no calendar event".
	 */
	public String getCalendarId(String calName) {
		if ((calName == null) || ("NONE".equals(calName))) {
			return null;
		}
		CalendarService calSvc = new CalendarService(context);
		return calSvc.getCalendarId(calName);
	}

	/**
	 * A null id yields null without querying the calendar service.
	 */
	public String getCalendarName(String calId) {
		if (calId == null) {
			return null;
		}
		CalendarService calSvc = new CalendarService(context);
		return calSvc.getCalendarName(calId);
	}

	public List<Conference> getConflictConferences(Conference conference)
			throws EasyConferenceException {
		return conferenceSvc.getConflictConferences(conference);
	}	

	/**
	 * Both bounds are strict. Example: with start 1000 and end 2000 the conference is active at
	 * now = 1500 but not at 1000 or 2000. The pruning step in synchronization instead keeps
	 * running conferences with inclusive bounds.
	 */
	public boolean isActiveConference(Conference conference) {
		long st = conference.getStartTimestamp();
        long et = conference.getEndTimestamp();
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
       
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        DebugLogger.getInstance().debug(getClass(), "isActiveConference()", "Start time: "+sdf.format(new Date(st)));
   	    DebugLogger.getInstance().debug(getClass(), "isActiveConference()", "Now time: "+sdf.format(new Date(now)));
   	 	DebugLogger.getInstance().debug(getClass(), "isActiveConference()", "End time: "+sdf.format(new Date(et)));
        
        return (st<now && et>now);
	}

	public void removeConferenceAlarm(long confId) throws EasyConferenceException {
		conferenceSvc.removeConferenceAlarm(confId);
	}
	
	public List<Long> getAlarmConferencesPending() throws EasyConferenceException {
		return conferenceSvc.getAlarmConferencesPending();
	}

	/**
	 * Fetches the server's conferences for this participant, applies the given alarm flag and
	 * calendar to each, swaps raw participants for matching phone contacts, and stores own
	 * conferences and invitations through separate synchronization calls. Local upcoming
	 * conferences missing from the server are then pruned.
	 */
	public void launchSynchronization(boolean alarmConfiguration,
			String calendarNameConfiguration) throws EasyConferenceException {
		ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(this.context);
		List<Conference> conferences = schedulerSvc.getListByParticipant();
		List<Conference> ownConferences = new ArrayList<Conference>();
		List<Conference> invitationConferences = new ArrayList<Conference>();
		HashMap<String,Contact> contactsCache = new HashMap<String,Contact>();
		PeopleFacade pFac = new PeopleFacade(this.context);
		LoginFacade fac = new LoginFacade(context);
		
		PhoneOwner phoneOwner = fac.getUserData();
		// Synchronization requires the owner's stored phone number to filter the owner out of own
		// conferences. Without it, the method throws before any conference is touched.
		if (phoneOwner == null) {
			throw new PhoneOwnerNotFound("Phone owner data not found.");
		}
		String myPhoneNumber = phoneOwner.getPhoneNumber();
		for (Conference conference: conferences) {
			DebugLogger.getInstance().debug(getClass(), "launchSynchronization()", "Processing conference: "+conference);
			// The calendar name is resolved again for every conference, and every conference gets
			// the same alarm flag and calendar id.
			String calendarIdConfiguration = getCalendarId(calendarNameConfiguration);
			DebugLogger.getInstance().debug(getClass(), "launchSynchronization()", "Setting configuration: alarm="+alarmConfiguration+", calendarIdConfiguration="+calendarIdConfiguration);
			conference.setAlarm(alarmConfiguration);
			conference.setCalendarId(calendarIdConfiguration);
			// Process contacts to check them with our contacts
			Collection<RawContact> rawContacts = conference.getRawContacts();
        	// Raw contacts to drop are collected first and removed after the loop, because
        	// removing through the conference while iterating its collection could break the
        	// iterator.
        	List<RawContact> rawContactsToRemove = new ArrayList<RawContact>();
			Iterator<RawContact> rawIterator = rawContacts.iterator();
			while (rawIterator.hasNext()) {
				RawContact rContact = rawIterator.next();
				// In own conferences, a raw participant whose number equals the owner's number
				// once prefixed with the country code is dropped, so the owner is not listed as a
				// participant. Invitations keep that entry.
				if (!conference.isInvitation() && (AutoConfigurationProxy.COUNTRY_CODE+rContact.getPhoneNumber()).equals(myPhoneNumber)) {
					rawContactsToRemove.add(rContact);
					continue;
				}
				// The cache is keyed by the raw phone number, so a number seen in an earlier
				// conference reuses the same Contact without another lookup. When several phone
				// contacts match, the first one returned is used.
				Contact cachedContact = contactsCache.get(rContact.getPhoneNumber());
				if (cachedContact != null) {
					conference.addContact(cachedContact);
					rawContactsToRemove.add(rContact);
				} else {
					List<Contact> contacts = pFac.getPhoneContacts(rContact.getPhoneNumber());
					if (contacts.size() > 0) {
						Contact c = contacts.get(0);
						conference.addContact(c);
						rawContactsToRemove.add(rContact);
						contactsCache.put(rContact.getPhoneNumber(), c);
					}
				}
			}
			rawIterator = rawContactsToRemove.iterator();
			while (rawIterator.hasNext()) {
				RawContact rContact = rawIterator.next();
				conference.removeRawContact(rContact);
			}
			if (conference.isInvitation()) {
				invitationConferences.add(conference);
			} else {
				ownConferences.add(conference);
			}
		}
		
		// Own conferences and invitations are stored before pruning, and the pruning step receives
		// the full server list covering both kinds.
		conferenceSvc.synchronizeOwnConferences(ownConferences);
		conferenceSvc.synchronizeInvitationConferences(invitationConferences);
		
		deleteLocalConferencesNotExistingInServer(conferences);
	}
	
	/**
	 * Prunes local conferences whose PBX id matches none on the server. Only conferences returned
	 * for the range from now to five years ahead are considered, and conferences running at that
	 * moment are kept.
	 */
	private void deleteLocalConferencesNotExistingInServer(
			List<Conference> serverConferences) throws EasyConferenceException {
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		// Adds five to the year field, so the range ends at the same calendar instant five years
		// later.
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+5); // look five years ahead
		Date to = cal.getTime();
		List<Conference> localConferences = conferenceSvc.getConferencesInRange(now, to);
		boolean existsOnServer;
		for (Conference localConf : localConferences) {
			existsOnServer = false;
			for (Conference serverConf : serverConferences) {
				// The lookup is a linear scan, so the cost grows with local count times server
				// count.
				if (serverConf.getPbxConferenceId() == localConf.getPbxConferenceId()) {
					existsOnServer = true;
					break;
				}
			}
			if (!existsOnServer) {
				long nowtime = now.getTime();
				// Conferences that are running right now are kept.
				if ((localConf.getStartTimestamp() <= nowtime) &&
						(localConf.getEndTimestamp() >= nowtime)) {
					continue;
				}
				conferenceSvc.deleteConference(localConf);
			}
		}
	}
	
	/**
	 * Queries the remote scheduler directly and does not read or change the local store.
	 */
	public Conference getConferenceFromServer(String pbxConferenceId) throws EasyConferenceException {
    	ConferenceSchedulerService schedulerSvc = new ConferenceSchedulerService(this.context);
    	return schedulerSvc.getConferenceFromServer(pbxConferenceId);
	}

	public Conference getConferenceByPbxConferenceId(long pbxConferenceId) throws EasyConferenceException {
		return conferenceSvc.getConferenceByPbxConferenceId(pbxConferenceId);
	}

	/**
	 * Converts each raw participant the people facade can map to a contact, keeps the rest as raw
	 * contacts, stores the conference through addConference, and then adds the calendar event and
	 * alarm exactly as scheduleConference does. The remote scheduler is not called.
	 */
	public long addConferenceInvitation(Conference conference) throws EasyConferenceException {
		Collection<RawContact> rawContacts = conference.getRawContacts();
		List<RawContact> rawContactsToRemove = new ArrayList<RawContact>();
		PeopleFacade pFac = new PeopleFacade(this.context);
		Iterator<RawContact> rawIterator = (rawContacts).iterator();
		while (rawIterator.hasNext()) {
			RawContact rContact = rawIterator.next();
			Contact contact = pFac.convertToContact(rContact);
			if (contact != null) {
				conference.addContact(contact);
				rawContactsToRemove.add(rContact);
			}
		}
		rawIterator = rawContactsToRemove.iterator();
		while (rawIterator.hasNext()) {
			RawContact rContact = rawIterator.next();
			conference.removeRawContact(rContact);
		}
		// addConference skips the history only when isInvitation() is true, and it throws if the
		// conference already exists, in which case no calendar event or alarm is created.
		long confId = addConference(conference);
		conference.setId(confId);
		
		// if calendar is selected, add the conference to the selected calendar
		if (conference.getCalendarId() != null) {
			DebugLogger.getInstance().debug(getClass(), "addConferenceInvitation()", "Adding conference to calendar...");
			CalendarService calSvc = new CalendarService(this.context);
			CalendarEvent calEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription()
							+ " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), false);
			calSvc.addCalendarEvent(calEvent);
		}

		// if the user does not want an alarm, the alarm manager does not have to be configured
		// FIXME Get time margin from preferences or properties
		if (conference.hasAlarm()) {
			
			DebugLogger.getInstance().debug(getClass(), "addConferenceInvitation()", "Adding conference to alarm manager...");
			Intent intent = new Intent(this.context, ConferenceAlarmReceiver.class);
			intent.putExtra("conferenceAlarm", conference.getId());
			PendingIntent sender = PendingIntent.getBroadcast(this.context,
					(int) (conference.getId()), intent, 0);
			AlarmManager am = (AlarmManager) this.context
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP,
					(conference.getStartTimestamp() - 0), sender);
		} else {
			DebugLogger.getInstance().debug(getClass(), "addConferenceInvitation()", "No alarm setted for conference "+conference.getDescription()+"...");
		}
		return confId;
	}

	/**
	 * Reads the stored copy before updating, so the old calendar event can be deleted using the
	 * previous values. The store update bypasses the slot check, and no remote call is made.
	 */
	public void updateConferenceInvitation(Conference conference) throws EasyConferenceException {
		Conference oldConference = getConference(conference.getId());
		updateConference(conference, true);
		
		DebugLogger.getInstance().debug(getClass(), "updateConferenceInvitation()", "Old Conference calendar: "+oldConference.getCalendarId());
		DebugLogger.getInstance().debug(getClass(), "updateConferenceInvitation()", "Conference calendar: "+conference.getCalendarId());
		CalendarService calSvc = new CalendarService(this.context);
		if (oldConference.getCalendarId() != null) {
			CalendarEvent oldCalEvent = new CalendarEvent(oldConference
					.getCalendarId(),
					"Vodafone Easy Conference", oldConference
							.getDescription()
							+ " : "
							+ oldConference.getPbxConferencePhoneNumber(),
					oldConference.getStartTimestamp(),
					oldConference.getEndTimestamp(), oldConference.hasAlarm());
			calSvc.deleteCalendarEvent(oldCalEvent);
		}
		cancelAlarmManager(conference);

		
		// if calendar is selected, add the conference to the selected calendar
		if (conference.getCalendarId() != null) {
			CalendarEvent newCalEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription()
							+ " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), false);
			calSvc.addCalendarEvent(newCalEvent);
		}

		// FIXME Get time margin from preferences or properties
		if (conference.hasAlarm()) {
			DebugLogger.getInstance().debug(getClass(), "updateConferenceInvitation()", "Adding conference to alarm manager...");
			Intent intent = new Intent(this.context, ConferenceAlarmReceiver.class);
			intent.putExtra("conferenceAlarm", conference.getId());
			PendingIntent sender = PendingIntent.getBroadcast(this.context,
					(int) (conference.getId()), intent, 0);
			AlarmManager am = (AlarmManager) this.context
					.getSystemService(Context.ALARM_SERVICE);

			am.set(AlarmManager.RTC_WAKEUP,
					(conference.getStartTimestamp() - 0), sender);
		}		
	}
	
	/**
	 * Groups are not copied from the stored version, so they come from the caller. After the store
	 * update, the calendar event and alarm are replaced exactly as in updateConferenceInvitation.
	 */
	public void onUpdateInvitationConference(Conference conference) throws EasyConferenceException {
		Conference oldConference = getConference(conference.getId());
		// Keep the participants that are already stored for this conference
		conference.setContacts(oldConference.getContacts());
		conference.setRawContacts(oldConference.getRawContacts());
		updateConference(conference, true);
		
		DebugLogger.getInstance().debug(getClass(), "updateConferenceInvitation()", "Old Conference calendar: "+oldConference.getCalendarId());
		DebugLogger.getInstance().debug(getClass(), "updateConferenceInvitation()", "Conference calendar: "+conference.getCalendarId());
		CalendarService calSvc = new CalendarService(this.context);
		if (oldConference.getCalendarId() != null) {
			CalendarEvent oldCalEvent = new CalendarEvent(oldConference
					.getCalendarId(),
					"Vodafone Easy Conference", oldConference
							.getDescription()
							+ " : "
							+ oldConference.getPbxConferencePhoneNumber(),
					oldConference.getStartTimestamp(),
					oldConference.getEndTimestamp(), oldConference.hasAlarm());
			calSvc.deleteCalendarEvent(oldCalEvent);
		}
		cancelAlarmManager(conference);

		
		// if calendar is selected, add the conference to the selected calendar
		if (conference.getCalendarId() != null) {
			CalendarEvent newCalEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription()
							+ " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), false);
			calSvc.addCalendarEvent(newCalEvent);
		}

		// FIXME Get time margin from preferences or properties
		if (conference.hasAlarm()) {
			DebugLogger.getInstance().debug(getClass(), "updateConferenceInvitation()", "Adding conference to alarm manager...");
			Intent intent = new Intent(this.context, ConferenceAlarmReceiver.class);
			intent.putExtra("conferenceAlarm", conference.getId());
			PendingIntent sender = PendingIntent.getBroadcast(this.context,
					(int) (conference.getId()), intent, 0);
			AlarmManager am = (AlarmManager) this.context
					.getSystemService(Context.ALARM_SERVICE);

			am.set(AlarmManager.RTC_WAKEUP,
					(conference.getStartTimestamp() - 0), sender);
		}		
	}

	/**
	 * Deletes only the local copy, with no remote call. If the delete throws because the
	 * conference is unknown, the calendar event and alarm are left untouched.
	 */
	public void cancelConferenceInvitation(Conference conference) throws EasyConferenceException {
    	deleteConference(conference);
    	
    	// delete conference event from the selected calendar
    	DebugLogger.getInstance().debug(getClass(), "cancelConferenceInvitation()", "Cancel conference on calendar: "+conference.getCalendarId());
    	if (conference.getCalendarId() != null) {
			CalendarService calSvc = new CalendarService(this.context);
			// The event is rebuilt from the caller's object, so its description, number, times and
			// calendar must match the values used when the event was added.
			CalendarEvent calEvent = new CalendarEvent(conference.getCalendarId(),
					"Vodafone Easy Conference", conference.getDescription() + " : " + conference.getPbxConferencePhoneNumber(),
					conference.getStartTimestamp(), conference.getEndTimestamp(), conference.hasAlarm());
			calSvc.deleteCalendarEvent(calEvent);
		}
    	
    	cancelAlarmManager(conference);
    }
	
}
