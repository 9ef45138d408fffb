/*
 * Holds the phone user's number, credentials and SIM serial, plus two invitation settings: an
 * alarm flag and a calendar name. Access counts as authenticated unless a constructor or setter
 * says otherwise. The invitation alarm starts enabled, and the calendar name starts as the text
 * NONE.
 */
package es.braretro.vec.empresas.model;

import java.io.Serializable;

public class PhoneOwner implements Serializable
{
	private String		phoneNumber;
	private	String		userName;
	private	String		password;
	private boolean		accessAuthenticated=true;
	private	String		simSerialNumber;
	private boolean		alarmOnConferenceInvitation = true;
	private	String		calendarOnConferenceInvitation = "NONE";

	public PhoneOwner()
	{

	}

	/**
	 * super() here only calls Object's constructor. The fields that are not passed keep their
	 * initial values, so userName stays null.
	 */
	public PhoneOwner(String phoneNumber,String password,boolean accessAuthenticated)
	{
		super();
		this.phoneNumber = phoneNumber;
		this.password = password;
		this.accessAuthenticated = accessAuthenticated;
	}

	public PhoneOwner(String phoneNumber,String password,boolean accessAuthenticated,String userName)
	{
		super();
		this.phoneNumber = phoneNumber;
		this.password = password;
		this.accessAuthenticated = accessAuthenticated;
		this.userName = userName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAccessAuthenticated() {
		return accessAuthenticated;
	}

	/**
	 * Sets the same field that isAccessAuthenticated reads.
	 */
	public void setAccesAuthenticated(boolean accesAuthenticated) {
		this.accessAuthenticated = accesAuthenticated;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Builds the copy through the four-argument constructor, so only the number, password, access
	 * flag and user name are carried over. In the copy, the SIM serial returns to null, the alarm
	 * flag to true and the calendar to NONE.
	 */
	public Object clone()
	{
		return new PhoneOwner(phoneNumber,password,accessAuthenticated,userName);
	}

	@Override
	public String toString() {
		return "PhoneOwner(phoneNumber: "+phoneNumber+",userName: "+userName+",password: "+password+",accessAuthenticated: "+accessAuthenticated+",simSerialNumber: "+simSerialNumber+",alarmOnConferenceInvitation: "+this.alarmOnConferenceInvitation+",calendarOnConferenceInvitation: "+this.calendarOnConferenceInvitation+")";
	}

	public void setSimSerialNumber(String simSerialNumber) { this.simSerialNumber = simSerialNumber; }
	public String getSimSerialNumber() { return this.simSerialNumber; }

	public void setAlarmOnConferenceInvitation(boolean enabled) { this.alarmOnConferenceInvitation = enabled; }
	public boolean isAlarmOnConferenceInvitation() { return this.alarmOnConferenceInvitation; }

	public void setCalendarOnConferenceInvitation(String calendarName) { this.calendarOnConferenceInvitation = calendarName; }
	public String getCalendarOnConferenceInvitation() { return this.calendarOnConferenceInvitation; }
}
