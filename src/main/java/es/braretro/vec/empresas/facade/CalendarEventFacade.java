package es.braretro.vec.empresas.facade;

import android.content.Context;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The Class CalendarEventFacade.
 */
public class CalendarEventFacade {
	
	/** The context. */
	private Context context;
	
	/**
	 * Instantiates a new calendar event facade.
	 *
	 * @param context the context
	 */
	public CalendarEventFacade(Context context){
		this.context = context;
	}

	/**
	 * Gets the calendar month events.
	 *
	 * @param selectedCalendar the selected calendar
	 * @return the calendar month events
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<CalendarEvent> getCalendarMonthEvents(Calendar selectedCalendar) throws EasyConferenceException {
		ConferenceFacade confFac = new ConferenceFacade(context);
		// A new ConferenceFacade is created on every call, so no state is kept between requests.
		return getCalendarEventsFromConferences(confFac.getMonthConferences(selectedCalendar));
	}


	/**
	 * Gets the calendar day events.
	 *
	 * @param selectedCalendar the selected calendar
	 * @return the calendar day events
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<CalendarEvent> getCalendarDayEvents(Calendar selectedCalendar) throws EasyConferenceException {
		ConferenceFacade confFac = new ConferenceFacade(context);
		return getCalendarEventsFromConferences(confFac.getDayConferences(selectedCalendar));
	}


	/**
	 * Gets the calendar events from the conferences list.
	 *
	 * @param conferences the conferences
	 * @return the calendar events from conferences
	 */
	private List<CalendarEvent> getCalendarEventsFromConferences(List<Conference> conferences) {
		List<CalendarEvent> events = new ArrayList<CalendarEvent>();
		for(Conference conference: conferences){
			// The conference id becomes the event's string calendar id, which getConference()
			// parses back to a long. The description is used as both the title and the body.
			CalendarEvent evt = new CalendarEvent(conference.getId() + "", 
				                                 conference.getDescription(), 
				                                 conference.getDescription(), 
				                                 conference.getStartTimestamp(), 
				                                 conference.getEndTimestamp(), 
				                                 conference.hasAlarm());
			evt.setInvitation(conference.isInvitation());
			evt.setOwner(conference.getOwner());
			DebugLogger.getInstance().debug(getClass(),
											"getCalendarEventsFromConferences()", 
											evt.getTitle() + " [" + evt.getStartTime() + "-" + evt.getEndTime() + "]");
			events.add(evt);
		}
		return events;
	}

	/**
	 * Gets the conference from the calendar selected event.
	 *
	 * @param selectedEvent the selected event
	 * @return the conference
	 * @throws EasyConferenceException the easy conference exception
	 */
	public Conference getConference(CalendarEvent selectedEvent) throws EasyConferenceException {
		long confId = -1;
		try{
			// A calendar id that is not a number is only logged. The lookup then goes ahead with
			// -1, so the outcome depends on ConferenceFacade.
			confId = Long.parseLong(selectedEvent.getCalendarId());
		}catch(NumberFormatException e){
			DebugLogger.getInstance().error(getClass(), 
											"getConference()", 
											"Cannot retrieve conference for id " + selectedEvent.getCalendarId() + ". Reason: " + e.getMessage(),
											e);
		}
		ConferenceFacade confFac = new ConferenceFacade(context);
		return confFac.getConference(confId);
	}

	/**
	 * Gets all calendar events between the given dates.
	 *
	 * @param date1 the begin date
	 * @param date2 the end date
	 * @return the calendar events
	 * @throws EasyConferenceException the easy conference exception
	 */
	public List<CalendarEvent> getCalendarEvents(Date date1, Date date2) throws EasyConferenceException{
		ConferenceFacade confFac = new ConferenceFacade(context);
		// The range check on the dates is left to ConferenceFacade.getConferences.
		return getCalendarEventsFromConferences(confFac.getConferences(date1, date2));
	}
}
