package es.braretro.vec.empresas.model;

/**
 * An event shown on the calendars: a conference's title, description and times, in the phone
 * calendar calendarId (for the app's own views, the conference id).
 */
public class CalendarEvent
{
	private String calendarId;
	private String title;
	private String description;
	private long startTime, endTime;
	private boolean alarm;
	private boolean invitation;
	private String owner;

	public CalendarEvent(String calendarId, String title, String description, long startTime, long endTime, boolean hasAlarm)
	{
		this.calendarId = calendarId;
		this.title = title;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
		this.alarm = hasAlarm;
	}

	public String getCalendarId() { return this.calendarId; }
	public String getTitle() { return this.title; }
	public String getDescription() { return this.description; }
	public long getStartTime() { return this.startTime; }
	public long getEndTime() { return this.endTime; }
	public boolean hasAlarm() { return this.alarm; }

	public boolean isInvitation() { return this.invitation; }
	public void setInvitation(boolean invitation) { this.invitation = invitation; }

	public String getOwner() { return this.owner; }
	public void setOwner(String owner) { this.owner = owner; }
}
