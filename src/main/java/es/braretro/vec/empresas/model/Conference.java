/*
 * Models a conference: an id, a PBX id and number, a description, start and end times in
 * milliseconds, and three participant collections (contacts, groups, raw contacts), plus calendar,
 * owner, alarm, invitation and sync flags. The constructors chain down to the seven-argument one,
 * with each shorter form filling defaults. The collections passed in are stored by reference, so
 * the add and remove methods also change the caller's collection. clone instead gives the copy its
 * own lists, which hold the same element objects.
 */
package es.braretro.vec.empresas.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class Conference implements Serializable
{
	private long			id;
	private long			pbxConferenceId;
	private String			pbxConferencePhoneNumber;
	private	String			description;
	private long			startTimestamp, endTimestamp;
	private Collection<Contact>	contacts;
	private Collection<Group>	groups;
	private Collection<RawContact>	rawContacts;
	private boolean			alarm;
	private String			calendarId;
	private	String			owner;
	private boolean			invitation;
	private boolean			serverSynchronizationRequired;

	/**
	 * Uses an empty description, empty lists and id 0; the start time becomes the current clock
	 * time through the four-argument constructor.
	 */
	public Conference()
	{
		this(0L,"",new ArrayList<Contact>(),new ArrayList<Group>());
	}

	public Conference(String description,Collection<Contact> contacts, Collection<Group> groups)
	{
		this(0L,description,contacts,groups);
	}

	/**
	 * The start defaults to now, from Calendar.getInstance, and the end stays 0 until
	 * setEndTimestamp is called.
	 */
	public Conference(long id,String description,Collection<Contact> contacts, Collection<Group> groups)
	{
		this(id,description,contacts,groups, Calendar.getInstance().getTimeInMillis(),0L);
	}

	public Conference(long id,String description,Collection<Contact> contacts, Collection<Group> groups, long startTimestamp, long endTimestamp)
	{
		this(id,description,contacts,groups,startTimestamp,endTimestamp,false);
	}

	/**
	 * Raw contacts are not a parameter here: every constructor path starts with a fresh empty
	 * list, which setRawContacts can replace.
	 */
	public Conference(long id,String description,Collection<Contact> contacts, Collection<Group> groups, long startTimestamp, long endTimestamp, boolean alarm)
	{
		this.id					= id;
		this.description		= description;
		this.groups				= groups;
		this.contacts			= contacts;
		this.startTimestamp		= startTimestamp;
		this.endTimestamp		= endTimestamp;
		this.alarm				= alarm;
		this.rawContacts		= new ArrayList<RawContact>();
	}

	public String getCalendarId() { return this.calendarId; }
	public void setCalendarId(String calId) { this.calendarId = calId; }

	public void setId(long id) { this.id = id; }
	public long getId() { return this.id ; }

	public void setPbxConferenceId(long pbxId) { this.pbxConferenceId = pbxId; }
	public long getPbxConferenceId() { return this.pbxConferenceId; }

	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return this.description; }

	public void setPbxConferencePhoneNumber(String pbxConfNumber) { this.pbxConferencePhoneNumber = pbxConfNumber; }
	public String getPbxConferencePhoneNumber() { return this.pbxConferencePhoneNumber ; }

	public void setContacts(Collection<Contact> contacts) { this.contacts = contacts; }
	public Collection<Contact> getContacts() { return this.contacts; }

	/**
	 * These methods work on whatever collection was last passed in, and a null contacts or groups
	 * collection makes them throw NullPointerException. remove relies on the element's equals,
	 * which for Group compares ids only.
	 */
	public void addContact(Contact cont) { this.contacts.add(cont); }
	public void removeContact(Contact cont) { this.contacts.remove(cont); }

	public Collection<Group> getGroups() { return this.groups; }
	public void setGroups(Collection<Group> groups) { this.groups = groups; }

	public void addGroup(Group group){this.groups.add(group);}
	public void removeGroup(Group group){this.groups.remove(group);}

	public void setRawContacts(Collection<RawContact> rawContacts) { this.rawContacts = rawContacts; }
	public Collection<RawContact> getRawContacts() { return this.rawContacts; }
	public void addRawContact(RawContact cont) { this.rawContacts.add(cont); }
	public void removeRawContact(RawContact cont) { this.rawContacts.remove(cont); }

	public void setStartTimestamp(long startTimestamp) { this.startTimestamp = startTimestamp; }
	public long getStartTimestamp() { return this.startTimestamp; }

	public void setEndTimestamp(long endTimestamp) { this.endTimestamp = endTimestamp; }
	public long getEndTimestamp() { return this.endTimestamp; }

	public void setAlarm(boolean alarm) { this.alarm = alarm; }
	public boolean hasAlarm() { return this.alarm; }

	public String getOwner() { return this.owner; }
	public void setOwner(String owner) { this.owner = owner; }

	public boolean isInvitation() { return this.invitation; }
	public void setInvitation(boolean flag) { this.invitation = flag; }

	/**
	 * Concatenates every field except the sync flag; the collections print through their own
	 * toString, so a Group shows as Group(id,name).
	 */
	public String toString()
	{
		String toString = "Conference(id:"+id+",descr:"+description+",groups:"+groups+",contacts:"+contacts+",rawContacts:"+rawContacts+",start_ts:"+startTimestamp+",end_ts:"+endTimestamp+",alarm:"+alarm+",calId:"+this.calendarId+",owner:"+this.owner+",invitation:"+this.invitation+", pbxConferenceId:"+this.pbxConferenceId+",pbxConferencePhoneNumber:"+this.pbxConferencePhoneNumber+")";
		return toString;
	}

	/**
	 * Copies each collection into a new ArrayList, so adding to or removing from the copy leaves
	 * the original's lists alone, though the element objects are shared. The sync-required flag is
	 * not passed on, so the copy starts with false.
	 */
	public Object clone()
	{
		Collection<Group> gClone = new ArrayList<Group>();
		gClone.addAll(groups);
		Collection<Contact> cClone = new ArrayList<Contact>();
		cClone.addAll(contacts);
		Collection<RawContact> rcClone = new ArrayList<RawContact>();
		rcClone.addAll(rawContacts);
		Conference c= new Conference(id,description,cClone,gClone,startTimestamp,endTimestamp,alarm);
		c.setRawContacts(rcClone);
		c.setCalendarId(calendarId);
		c.setPbxConferenceId(pbxConferenceId);
		c.setPbxConferencePhoneNumber(pbxConferencePhoneNumber);
		c.setOwner(owner);
		c.setInvitation(invitation);
		return c;
	}
	public void setServerSynchronizationRequired(boolean sync) { this.serverSynchronizationRequired = sync; }
	public boolean isServerSynchronizationRequired() { return this.serverSynchronizationRequired; }

}
