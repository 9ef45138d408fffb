/*
 * Stores and reads the app's conferences, their participants (device contacts, bare phone numbers
 * and groups), group member numbers and images, the phone owner, the auto-configuration record,
 * usage history counts and error message texts in one SQLite database. Almost every query is
 * scoped to localOwner, the msisdn of the auto-configuration row that matches the SIM serial
 * number. Public methods open and close their own database handle per call. Private helpers that
 * take a SQLiteDatabase reuse the caller's open handle and leave closing to it. The schema is at
 * version 2: a fresh install builds the version-1 tables and then applies the version-2 changes,
 * and an upgrade from 1 applies the same changes and also fills the new columns of existing rows.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.HistoryEntry;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * SQLiteOpenHelper subclass that holds two pieces of mutable state, localOwner and
 * simSerialNumber, which most queries depend on. Most public methods are synchronized on this
 * instance, so calls that use the same object run one at a time.
 */
class DataBaseAccess extends SQLiteOpenHelper {

	private final static String dbName = "VecDb";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
	 * next open; onUpgrade only has a step for going from 1 to 2.
	 */
	private final static int version = 2;
	private final static String autoConfigurationTable = "AutoConfiguration";
	private final static String conferenceInvitationConfigTable = "ConferenceInvitationConfig";
	private final static String notificationsPendingTable = "NotificationsPending";
	private final static String confsTable = "Conferences";
	private final static String ownerTable = "Owner";
	private final static String confsContactsTable = "ConferencesContacts";
	private final static String confsGroupsTable = "ConferencesGroups";
	private final static String confsRawContactsTable = "ConferencesRawContacts";
	private final static String groupsRawContactsTable = "GroupsRawContacts";
	private final static String groupsContactsTable = "GroupsContacts";
	private final static String groupImagesTable = "GroupImages";
	private final static String contactsHistoryTable = "ContactsHistory";
	private final static String errorMessagesTable = "ErrorMessagesTable";
	
	/**
	 * Codes written to and filtered on in the type column of the history table, so they must not
	 * change once rows have been written.
	 */
	private final static  int HISTORY_CONTACT_TYPE = 0;
	private final static  int HISTORY_RAWCONTACT_TYPE = 1;
	private final static  int HISTORY_GROUP_TYPE = 2;
	
	/**
	 * Used as a bound parameter in almost every conference, notification and history query. It is
	 * set here, in setAutoConfigurationData, and by onCreateVersion2 during an upgrade.
	 */
	private String localOwner = ""; // Msisdn of the configured local user
	private final Context context;
	/**
	 * Read from the TelephonyManager in the constructor, setPhoneOwner and the upgrade step;
	 * getPhoneOwner overwrites it with the serial stored in the matching owner row.
	 */
	private String simSerialNumber = "";
	
	/**
	 * The SIM serial is read before the auto-configuration lookup because that lookup is keyed by
	 * it. The lookup is also the first database open, so onCreate or onUpgrade runs inside it
	 * before the query executes.
	 */
	public DataBaseAccess(Context context) {
		super(context, dbName, null, version);
		this.context = context;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		simSerialNumber = telephonyManager.getSimSerialNumber();
		// When no auto-configuration row matches the serial, localOwner takes the msisdn default
		// of a newly created AutoConfigurationData.
		localOwner = getAutoConfigurationData(simSerialNumber).application.msisdn;
		DebugLogger.getInstance().debug(getClass(), "DataBaseAccess()", "Local owner: " + localOwner + ", sim serial number: " + simSerialNumber);
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "Creating database...");
		
		// confId is always supplied by addConference through getNextConferenceId, not left for
		// SQLite to assign. Timestamps are epoch milliseconds, and alarm holds 1 or 0.
		db.execSQL("CREATE TABLE " + confsTable + " (confId INTEGER PRIMARY KEY" + 
				" , pbxConferenceId LONG" + 
				" , description TEXT" + 
				" ,startTimestamp LONG" + 
				" , endTimestamp LONG" + 
				" ,alarm INTEGER" +
				" , calendarId TEXT" +
				" , pbxPhoneNumber TEXT)");
		// Link tables have no key or constraint. All rows for a conference are found, and
		// replaced, by confId alone.
		db.execSQL("CREATE TABLE " + confsContactsTable + " (confId LONG" + 
				" , contactId TEXT" +
				" , rawContactId TEXT" +
				" , phoneNumber TEXT)");
		db.execSQL("CREATE TABLE " + confsGroupsTable + " (confId LONG" + 
				" , groupId LONG)");
		db.execSQL("CREATE TABLE " + ownerTable + " (phoneNumber TEXT" + 
				" , password TEXT" +
				" , accessAuthenticated INTEGER" +
				" , userName TEXT)");
		db.execSQL("CREATE TABLE " + confsRawContactsTable + " (confId LONG" + 
				" , phoneNumber TEXT)");
		db.execSQL("CREATE TABLE " + groupsContactsTable + " (groupId LONG" + 
				" , contactId TEXT" +
				" , rawContactId TEXT" +
				" , phoneNumber TEXT)");
		db.execSQL("CREATE TABLE " + groupsRawContactsTable + " (groupId LONG" + 
				" , phoneNumber TEXT)");	
		db.execSQL("CREATE TABLE " + groupImagesTable + " (groupId LONG" +
				" , imagePath TEXT)");
		// Rows here mark conferences whose alarm is still pending. The localOwner column is added
		// later by onCreateVersion2.
		db.execSQL("CREATE TABLE " + notificationsPendingTable + " (confId LONG)");
		// One row per SIM after version 2. The nested AutoConfigurationData fields are flattened
		// into prefixed columns such as message_, auth_ and application_.
		db.execSQL("CREATE TABLE " + autoConfigurationTable + " (version TEXT" + 
				" , validity LONG" +
				" , appId TEXT" +
				" ,name TEXT" +
				" , appRef TEXT" +
				" ,message_title TEXT" + 
				" , message_message TEXT" + 
				" , message_acceptBtn INTEGER" + 
				" , message_rejectBtn INTEGER" + 
				" , auth_authUrl TEXT" +
				" , auth_alias TEXT" +
				" , auth_token TEXT" +
				" , auth_expirationTime LONG" +
				" , application_msisdn TEXT" +
				" , application_conferenceNumber TEXT)");
		
		// Update database to current version
		onCreateVersion2(db);
		
		DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "Database created.");
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLogger.getInstance().debug(this.getClass(), "onUpgrade()", "Database update from " + oldVersion + " to " + newVersion + "...");
		switch (oldVersion) {
			case 1:
				switch (newVersion) {
					case 2:
						onCreateVersion2(db, true);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns every conference of the current localOwner, latest start first. Participants are not
	 * loaded: the constructor gets null for both lists, so callers that need members must use
	 * getConference.
	 */
	public synchronized List<Conference> getConferences() throws DAOException {

		ArrayList<Conference> confs = new ArrayList<Conference>();
		SQLiteDatabase db = this.getReadableDatabase();
		// localOwner is bound through String.valueOf, so a null field would be matched as the text
		// "null" rather than as SQL NULL.
		Cursor cur = db.rawQuery("SELECT confId,pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner" +
				" FROM " + confsTable + 
				" WHERE localOwner=? ORDER BY startTimestamp DESC", new String[] { String.valueOf(localOwner) });
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			long pbxConferenceId = cur.getLong(1);
			String description = cur.getString(2);
			long startTimestamp = cur.getLong(3);
			long endTimestamp = cur.getLong(4);
			boolean alarm = (cur.getInt(5)==1);
			String calendarId = cur.getString(6);
			String pbxPhoneNumber = cur.getString(7);
			String db_localOwner = cur.getString(8);
			String owner = cur.getString(9);
			// Null owners are turned into empty strings so the equals test below cannot throw. Two
			// null columns count as equal, so such a row is not an invitation.
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			// A row is an invitation when the stored localOwner differs from its owner. For
			// example, localOwner "A" and owner "B" gives an invitation whose owner is set to "B".
			// addConference writes both columns as localOwner unless the conference already
			// carries another owner.
			boolean isInvitation = !db_localOwner.equals(owner);
			Conference c = new Conference(id,description,null,null,startTimestamp,endTimestamp,alarm);
			c.setPbxConferenceId(pbxConferenceId);
			c.setPbxConferencePhoneNumber(pbxPhoneNumber);
			c.setCalendarId(calendarId);
			if (isInvitation) {
				c.setInvitation(true);
				c.setOwner(owner);
			}
			DebugLogger.getInstance().debug(this.getClass(), "getConferences()", db_localOwner + " -> Conference: " + c);
			confs.add(c);
		}
		cur.close();
		db.close();
		return confs;
	}
	
	/**
	 * Looks up by confId only, with no localOwner filter. The main row is read and the handle
	 * closed first. A fresh readable handle is then opened for the contact, raw-contact and group
	 * helpers, which all share it. Returns null when no row has this id.
	 */
	public synchronized Conference getConference(long id) throws DAOException {
		DebugLogger.getInstance().debug(getClass(), "getConference("+id+")", "Searching conference...");
		Conference conference = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + 
				confsTable + " WHERE confId=?", new String[] {""+id});
		if (cur.moveToNext()) {
			long pbxConferenceId = cur.getLong(0);
			String description = cur.getString(1);
			long startTimestamp = cur.getLong(2);
			long endTimestamp = cur.getLong(3);
			boolean alarm = (cur.getInt(4)==1);
			String calendarId = cur.getString(5);
			String pbxPhoneNumber = cur.getString(6);
			String db_localOwner = cur.getString(7);
			String owner = cur.getString(8);
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			conference = new  Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			conference.setPbxConferenceId(pbxConferenceId);
			conference.setPbxConferencePhoneNumber(pbxPhoneNumber);
			conference.setCalendarId(calendarId);
			if (isInvitation) {
				conference.setInvitation(true);
				conference.setOwner(owner);
			}
		}
		cur.close();
		db.close();
		if (conference != null) {
			// The member lookups run only when the row exists, so a missing id never touches the
			// link tables.
			db = this.getReadableDatabase();
			List<Contact> contacts = getConferenceContacts(db, id);
			List<RawContact> rawContacts = getConferenceRawContacts(db, id);
			List<Group> groups = new ArrayList<Group>(0);
			// A group lookup failure is not passed on. The conference comes back with an empty
			// group list and is flagged as needing server synchronization, while contacts and raw
			// contacts are still filled in.
			try {
				groups = getConferenceGroups(db, id);
			} catch (DAOException de) {
				conference.setServerSynchronizationRequired(true);
			}
			db.close();
			conference.setContacts(contacts);
			conference.setGroups(groups);
			conference.setRawContacts(rawContacts);
		}
		DebugLogger.getInstance().debug(getClass(), "getConference("+id+")", "Conference: " + conference);
		return conference;
	}
	
	/**
	 * Same two-phase load as getConference, but matched by PBX conference id and restricted to the
	 * current localOwner. Here a DAOException from loading groups reaches the caller. Returns null
	 * when nothing matches.
	 */
	public synchronized Conference getConferenceByPbxConferenceId(long pbxConferenceId) throws DAOException {
		DebugLogger.getInstance().debug(getClass(), "getConferenceByPbxConferenceId("+pbxConferenceId+")", "Searching conference...");
		Conference conference = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// The numeric id is appended straight into the SQL text, while localOwner is bound as a
		// parameter.
		String query = "SELECT confId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + 
				confsTable + " WHERE pbxConferenceId=" + pbxConferenceId + " AND localOwner=?";
		// Writes every stored conference of every owner to the debug log before the lookup; it
		// does not change the result.
		showAllConferences(db);
		DebugLogger.getInstance().debug(getClass(), "getConferenceByPbxConferenceId("+pbxConferenceId+")", query);
		Cursor cur = db.rawQuery(query, new String[] { String.valueOf(localOwner) });
		long id = -1;
		if (cur.moveToNext()) {
			DebugLogger.getInstance().debug(getClass(), "getConferenceByPbxConferenceId("+pbxConferenceId+")", "Found: true");
			id = cur.getLong(0);
			String description = cur.getString(1);
			long startTimestamp = cur.getLong(2);
			long endTimestamp = cur.getLong(3);
			boolean alarm = (cur.getInt(4)==1);
			String calendarId = cur.getString(5);
			String pbxPhoneNumber = cur.getString(6);
			String db_localOwner = cur.getString(7);
			String owner = cur.getString(8);
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			conference = new  Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			conference.setPbxConferenceId(pbxConferenceId);
			conference.setPbxConferencePhoneNumber(pbxPhoneNumber);
			conference.setCalendarId(calendarId);
			if (isInvitation) {
				conference.setInvitation(true);
				conference.setOwner(owner);
			}
		} else {
			DebugLogger.getInstance().debug(getClass(), "getConferenceByPbxConferenceId("+pbxConferenceId+")", "Found: false");
		}
		cur.close();
		db.close();
		if (conference != null) {
			db = this.getReadableDatabase();
			List<Contact> contacts = getConferenceContacts(db, id);
			List<RawContact> rawContacts = getConferenceRawContacts(db, id);
			List<Group> groups = getConferenceGroups(db, id);
			db.close();
			conference.setContacts(contacts);
			conference.setGroups(groups);
			conference.setRawContacts(rawContacts);
		}
		DebugLogger.getInstance().debug(getClass(), "getConferenceByPbxConferenceId("+pbxConferenceId+")", "Conference: " + conference);
		return conference;
	}
	
	/**
	 * Matches the PBX id across all owners, not only localOwner. A conference stored for another
	 * msisdn on this device therefore also makes this return true.
	 */
	public synchronized boolean existsConferenceWithPbxConferenceId(long pbxConferenceId) throws DAOException {
		DebugLogger.getInstance().debug(getClass(), "existsConferenceWithPbxConferenceId("+pbxConferenceId+")", "Searching conference...");
		boolean result = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT pbxConferenceId FROM " + 
				confsTable + " WHERE pbxConferenceId=?", new String[] {""+pbxConferenceId});
		if (cur.moveToNext()) {
			result = true;
		}
		cur.close();
		db.close();
		DebugLogger.getInstance().debug(getClass(), "existsConferenceWithPbxConferenceId("+pbxConferenceId+")", "Exists: " + result);
		return result;
	}
	
	/**
	 * The same row read as the first phase of getConference, without opening the link tables. The
	 * result has null participant lists, which makes it cheaper when only times, alarm and owner
	 * are needed.
	 */
	public synchronized Conference getConferenceWithTimeInfo(long id) throws DAOException {
		DebugLogger.getInstance().debug(getClass(), "getConference("+id+")", "Searching conference...");
		Conference conference = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + 
				confsTable + " WHERE confId=?", new String[] {""+id});
		if (cur.moveToNext()) {
			long pbxConferenceId = cur.getLong(0);
			String description = cur.getString(1);
			long startTimestamp = cur.getLong(2);
			long endTimestamp = cur.getLong(3);
			boolean alarm = (cur.getInt(4)==1);
			String calendarId = cur.getString(5);
			String pbxPhoneNumber = cur.getString(6);
			String db_localOwner = cur.getString(7);
			String owner = cur.getString(8);
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			conference = new  Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			conference.setPbxConferenceId(pbxConferenceId);
			conference.setPbxConferencePhoneNumber(pbxPhoneNumber);
			conference.setCalendarId(calendarId);
			if (isInvitation) {
				conference.setInvitation(true);
				conference.setOwner(owner);
			}
		}
		cur.close();
		db.close();
		DebugLogger.getInstance().debug(getClass(), "getConferenceWithTimeInfo("+id+")", "Conference: " + conference);
		return conference;
	}
	
	/**
	 * Changes the caller's Calendar: it is first moved to day 1 and then to the month's last day.
	 * The caller's object is left on that last day. getActualMaximum picks the real length, for
	 * example 30 in a 30-day month. The time of day is then widened to whole days by
	 * getConferences.
	 */
	public synchronized List<Conference> getMonthConferences(Calendar selectedCalendar) throws DAOException {
		selectedCalendar.set(Calendar.DATE, 1);
		Date firstMonthDay =  selectedCalendar.getTime();
		selectedCalendar.set(Calendar.DATE, selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		Date lastMonthDay = selectedCalendar.getTime();
		return getConferences(firstMonthDay, lastMonthDay);

	}
	
	/**
	 * Works on a copy, so the caller's Calendar is not changed. The window runs from 00:00:00.000
	 * to 23:59:59.999 of that day in the default time zone.
	 */
	public synchronized List<Conference> getDayConferences(Calendar selectedCalendar) throws DAOException {

		ArrayList<Conference> confs = new ArrayList<Conference>();
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(selectedCalendar.getTimeInMillis());
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		tmp.set(Calendar.MINUTE, 0);
		tmp.set(Calendar.SECOND, 0);
		tmp.set(Calendar.MILLISECOND, 0);
		long starttime = tmp.getTimeInMillis();
		tmp.set(Calendar.HOUR_OF_DAY, 23);
		tmp.set(Calendar.MINUTE, 59);
		tmp.set(Calendar.SECOND, 59);
		tmp.set(Calendar.MILLISECOND, 999);
		long endtime = tmp.getTimeInMillis();
		DebugLogger.getInstance().debug(getClass(), "getDayConferences()", "localOwner1: " + localOwner);
		SQLiteDatabase db = this.getReadableDatabase();
		// The first clause matches conferences fully inside the day. The second matches any
		// overlap: a conference from 22:00 the evening before to 01:00 has endTimestamp after the
		// day start and startTimestamp before the day end, so it is returned. SQLite column names
		// ignore case, so startTimeStamp refers to the startTimestamp column.
		Cursor cur = db.rawQuery("SELECT confId,pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + confsTable + 
				" WHERE ((startTimestamp>=? AND endTimestamp<=?) OR (endTimestamp>? AND startTimeStamp<?)) AND localOwner=?", 
				new String[] { "" + starttime, "" + endtime, "" + starttime, "" + endtime, localOwner });
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			long pbxConferenceId = cur.getLong(1);
			String description = cur.getString(2);
			long startTimestamp = cur.getLong(3);
			long endTimestamp = cur.getLong(4);
			boolean alarm = (cur.getInt(5) == 1);
			String calendarId = cur.getString(6);
			String pbxPhoneNumber = cur.getString(7);
			String db_localOwner = cur.getString(8);
			DebugLogger.getInstance().debug(getClass(), "getDayConferences()", "localOwner2: " + db_localOwner);
			String owner = cur.getString(9);
			DebugLogger.getInstance().debug(getClass(), "getDayConferences()", "owner: " + owner);
			if (db_localOwner == null)
				db_localOwner = "";
			if (owner == null)
				owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			Conference c = new Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			c.setPbxConferenceId(pbxConferenceId);
			c.setPbxConferencePhoneNumber(pbxPhoneNumber);
			c.setCalendarId(calendarId);
			if (isInvitation) {
				c.setInvitation(true);
				c.setOwner(owner);
			}
			DebugLogger.getInstance().debug(this.getClass(), "getDayConferences()", "Conference: " + c);
			confs.add(c);
		}
		cur.close();
		db.close();
		return confs;
	
	}
	
	/**
	 * Matches conferences whose start lies in (start, end] or whose end lies in (start, end], for
	 * the current localOwner only. Both ends are exclusive at the start of the window, so a
	 * conference starting exactly at date1 is included only through its end clause.
	 */
	public synchronized List<Conference> getConferencesInRange(Date date1, Date date2) throws DAOException {

		ArrayList<Conference> confs = new ArrayList<Conference>();
		long starttime = date1.getTime();
		long endtime = date2.getTime();
		SQLiteDatabase db = this.getReadableDatabase();
		DebugLogger.getInstance().debug(getClass(), "getConferencesInRange(...dates...)", "Get conferences for localOwner: " + localOwner);
		showAllConferences(db);
		Cursor cur = db.rawQuery("SELECT confId,pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + confsTable + 
				" WHERE ((startTimestamp>? AND startTimestamp<=?) OR (endTimestamp>? AND endTimestamp<=?)) AND localOwner=?", 
				new String[] { "" + starttime, "" + endtime, "" + starttime, "" + endtime, localOwner });
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			long pbxConferenceId = cur.getLong(1);
			String description = cur.getString(2);
			long startTimestamp = cur.getLong(3);
			// Starts before the window are clipped to the window start in the returned object
			// only. A conference from 23:00 the previous day to 00:30 comes back starting at
			// 00:00, and the stored row is unchanged.
			if (startTimestamp < starttime) startTimestamp = starttime;
			long endTimestamp = cur.getLong(4);
			boolean alarm = (cur.getInt(5) == 1);
			String calendarId = cur.getString(6);
			String pbxPhoneNumber = cur.getString(7);
			String db_localOwner = cur.getString(8);
			if (db_localOwner == null) db_localOwner = "";
			String owner = cur.getString(9);
			if (owner == null) owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			Conference c = new Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			c.setPbxConferenceId(pbxConferenceId);
			c.setPbxConferencePhoneNumber(pbxPhoneNumber);
			c.setCalendarId(calendarId);
			if (isInvitation) {
				c.setInvitation(true);
				c.setOwner(owner);
			}
			DebugLogger.getInstance().debug(this.getClass(), "getConferencesInRange(..dates...)", localOwner + " -> Conference: " + c + " -> db_localOwner:" + db_localOwner);
			confs.add(c);
		}
		cur.close();
		db.close();
		return confs;
	
	}
	
	/**
	 * Widens the two dates to whole days, from 00:00:00.000 of date1 to 23:59:59.999 of date2,
	 * before calling getConferencesInRange. Passing the same day twice therefore gives that full
	 * day.
	 */
	public synchronized List<Conference> getConferences(Date date1, Date date2) throws DAOException {

		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(date1.getTime());
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		tmp.set(Calendar.MINUTE, 0);
		tmp.set(Calendar.SECOND, 0);
		tmp.set(Calendar.MILLISECOND, 0);
		Date newDate1 = tmp.getTime();
		tmp.setTimeInMillis(date2.getTime());
		tmp.set(Calendar.HOUR_OF_DAY, 23);
		tmp.set(Calendar.MINUTE, 59);
		tmp.set(Calendar.SECOND, 59);
		tmp.set(Calendar.MILLISECOND, 999);
		Date newDate2 = tmp.getTime();
		return getConferencesInRange(newDate1, newDate2);
	
	}
	
	/**
	 * Finds other conferences of localOwner that overlap this one. The conference itself is
	 * excluded by confId, so an already stored conference does not conflict with its own row.
	 */
	public List<Conference> getConflictConferences(Conference conference) {

		ArrayList<Conference> confs = new ArrayList<Conference>();
		// Both bounds move 1 ms inward so back-to-back meetings do not count as conflicts. When
		// checking 11:00 to 12:00, the range becomes 11:00:00.001 to 11:59:59.999. A stored
		// meeting ending at exactly 11:00:00.000 falls outside it. addConference truncates times
		// to whole minutes, so exact touching bounds are common.
		long starttime = conference.getStartTimestamp()+1;

		long endtime = conference.getEndTimestamp()-1;
		SQLiteDatabase db = this.getReadableDatabase();
		// The first two clauses catch a start or end that falls inside the range. The third
		// catches a stored conference that encloses the whole range, such as 09:00 to 13:00
		// against 11:00 to 12:00.
		Cursor cur = db.rawQuery("SELECT confId,pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + confsTable + 
				" WHERE ((startTimestamp>=? AND startTimestamp<=?) OR (endTimestamp>=? AND endTimestamp<=?) OR (startTimestamp<=? AND endTimestamp>=?)) AND confId!=? AND localOwner=?", 
				new String[] { "" + starttime, "" + endtime, "" + starttime, "" + endtime, "" + starttime, "" + endtime, "" + conference.getId(), localOwner });
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			long pbxConferenceId = cur.getLong(1);
			String description = cur.getString(2);
			long startTimestamp = cur.getLong(3);
			long endTimestamp = cur.getLong(4);
			boolean alarm = (cur.getInt(5) == 1);
			String calendarId = cur.getString(6);
			String pbxPhoneNumber = cur.getString(7);
			String db_localOwner = cur.getString(8);
			String owner = cur.getString(9);
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			Conference c = new Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			c.setPbxConferenceId(pbxConferenceId);
			c.setPbxConferencePhoneNumber(pbxPhoneNumber);
			c.setCalendarId(calendarId);
			if (isInvitation) {
				c.setInvitation(true);
				c.setOwner(owner);
			}
			DebugLogger.getInstance().debug(this.getClass(), "getConflictConferences()", conference.getDescription() + "(" + conference.getId() + "): Adding conflict with conference " + description + "(" + id + "): " + "[" + startTimestamp + "-" + endTimestamp + "] in range [" + starttime + "-" + endtime + "]");
			confs.add(c);
		}
		cur.close();
		db.close();
		return confs;
	
	}
	
	
	/**
	 * Like getConferencesInRange but without widening to whole days. The end is pulled back by 1
	 * ms, so a conference that ends, or starts, exactly at date2 belongs to the next slot. The
	 * Calendar round trip leaves the millisecond values as they were.
	 */
	public synchronized List<Conference> getTimeSlotConferences(Date date1, Date date2) throws DAOException {

		ArrayList<Conference> confs = new ArrayList<Conference>();
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(date1.getTime());
		long starttime = tmp.getTimeInMillis();
		tmp.setTimeInMillis(date2.getTime());
		long endtime = tmp.getTimeInMillis() - 1;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT confId,pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner FROM " + confsTable + 
				" WHERE ((startTimestamp>? AND startTimestamp<=?) OR (endTimestamp>? AND endTimestamp<=?)) AND localOwner=?", 
				new String[] { "" + starttime, "" + endtime, "" + starttime, "" + endtime, localOwner });
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			long pbxConferenceId = cur.getLong(1);
			String description = cur.getString(2);
			long startTimestamp = cur.getLong(3);
			// Starts before the slot are clipped to the slot start in the returned object, as in
			// getConferencesInRange.
			if (startTimestamp < starttime) startTimestamp = starttime;
			long endTimestamp = cur.getLong(4);
			boolean alarm = (cur.getInt(5) == 1);
			String calendarId = cur.getString(6);
			String pbxPhoneNumber = cur.getString(7);
			String db_localOwner = cur.getString(8);
			String owner = cur.getString(9);
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			boolean isInvitation = !db_localOwner.equals(owner);
			Conference c = new Conference(id, description, null, null, startTimestamp, endTimestamp, alarm);
			c.setPbxConferenceId(pbxConferenceId);
			c.setPbxConferencePhoneNumber(pbxPhoneNumber);
			c.setCalendarId(calendarId);
			if (isInvitation) {
				c.setInvitation(true);
				c.setOwner(owner);
			}
			DebugLogger.getInstance().debug(this.getClass(), "getTimeSlotConferences()", "Conference: " + c);
			confs.add(c);
		}
		cur.close();
		db.close();
		return confs;
	
	}
	
	
	
	/**
	 * @param conference the conference
	 * @return the conference id
	 * @throws DAOException
	 */
	public synchronized long addConference(Conference conference) throws DAOException {
		// Seconds and milliseconds are dropped from both times, so 10:00:45.300 is stored as
		// 10:00:00.000. updateConference stores times as given, without this rounding.
		DebugLogger.getInstance().debug(this.getClass(), "addConference("+conference+")", "Adding conference: " + conference + " to local owner: " + localOwner);		
		SQLiteDatabase db = this.getWritableDatabase();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(conference.getStartTimestamp());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long confStartTime = cal.getTimeInMillis();
		cal.setTimeInMillis(conference.getEndTimestamp());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long confEndTime = cal.getTimeInMillis();
		// The id comes from the same writable handle before any insert, so the gap search sees the
		// current table. The returned value is also the confId of every child row written below.
		long nextConferenceId = getNextConferenceId(db);
		ContentValues cv = new ContentValues();
		cv.put("confId", nextConferenceId);
		cv.put("pbxConferenceId", conference.getPbxConferenceId());
		cv.put("description", conference.getDescription());
		cv.put("startTimestamp", confStartTime);
		cv.put("endTimestamp", confEndTime);
		cv.put("alarm", conference.hasAlarm() ? 1 : 0);
		cv.put("calendarId", conference.getCalendarId());
		cv.put("pbxPhoneNumber", conference.getPbxConferencePhoneNumber());
		cv.put("localOwner", localOwner);
		String confOwner = conference.getOwner();
		// A conference with no owner is stored as owned by the local user, so it reads back as not
		// an invitation.
		if (confOwner == null) confOwner = localOwner;
		cv.put("owner", confOwner);
		db.insert(confsTable, null, cv);
		// Each contact, group and bare number becomes its own row in the matching link table. Each
		// insert stands alone, so a failure part way leaves the rows written before it in place.
		for (Contact contact : conference.getContacts()) {
			ContentValues contactValues = new ContentValues();
			contactValues.put("confId", nextConferenceId);
			contactValues.put("contactId", contact.getId());
			contactValues.put("rawContactId", contact.getRawId());
			contactValues.put("phoneNumber", contact.getPhoneNumber());
			db.insert(confsContactsTable, null, contactValues);
		}
		for (Group group : conference.getGroups()) {
			ContentValues groupValues = new ContentValues();
			groupValues.put("confId", nextConferenceId);
			groupValues.put("groupId", group.getId());
			db.insert(confsGroupsTable, null, groupValues);
		}
		for (RawContact contact : conference.getRawContacts()) {
			ContentValues rawValues = new ContentValues();
			rawValues.put("confId", nextConferenceId);
			rawValues.put("phoneNumber", contact.getPhoneNumber());
			db.insert(confsRawContactsTable, null, rawValues);
		}
		// Only conferences with an alarm get a pending-notification row, tagged with localOwner so
		// getAlarmConferencesPending for this owner finds it.
		if (conference.hasAlarm()) {
			ContentValues alarmValues = new ContentValues();
			alarmValues.put("confId", nextConferenceId);
			alarmValues.put("localOwner", localOwner);
			db.insert(notificationsPendingTable, null, alarmValues);
		}
		db.close();
		return nextConferenceId;
	
	}
	
	/**
	 * Updates the main row by confId only. The localOwner and owner columns are not in the values,
	 * so ownership and invitation state stay as they were. Each child table is then replaced: its
	 * rows for the conference are deleted before the current members are inserted.
	 */
	public synchronized void updateConference(Conference conference) throws DAOException {
		DebugLogger.getInstance().debug(this.getClass(), "updateConference(" + conference + ")", "Updating conference... pbxConferenceId: " + conference.getPbxConferenceId() + ", pbxPhoneNumber: " + conference.getPbxConferencePhoneNumber());
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pbxConferenceId", conference.getPbxConferenceId());
		cv.put("description", conference.getDescription());
		cv.put("startTimestamp", conference.getStartTimestamp());
		cv.put("endTimestamp", conference.getEndTimestamp());
		cv.put("alarm", conference.hasAlarm() ? 1 : 0);
		cv.put("calendarId", conference.getCalendarId());
		cv.put("pbxPhoneNumber", conference.getPbxConferencePhoneNumber());
		db.update(confsTable, cv, "confId=?", new String[] { ""+conference.getId() });
		deleteConferenceContacts(db, conference.getId());
		for (Contact contact : conference.getContacts()) {
			ContentValues contactValues = new ContentValues();
			contactValues.put("confId", conference.getId());
			contactValues.put("contactId", contact.getId());
			contactValues.put("rawContactId", contact.getRawId());
			contactValues.put("phoneNumber", contact.getPhoneNumber());
			db.insert(confsContactsTable, null, contactValues);
		}
		deleteConferenceGroups(db, conference.getId());
		for (Group group : conference.getGroups()) {
			ContentValues groupValues = new ContentValues();
			groupValues.put("confId", conference.getId());
			groupValues.put("groupId", group.getId());
			db.insert(confsGroupsTable, null, groupValues);
		}
		deleteConferenceRawContacts(db, conference.getId());
		for (RawContact contact : conference.getRawContacts()) {
			ContentValues rawValues = new ContentValues();
			rawValues.put("confId", conference.getId());
			rawValues.put("phoneNumber", contact.getPhoneNumber());
			db.insert(confsRawContactsTable, null, rawValues);
		}
		// The pending alarm is always removed first and then re-added only when the alarm is on.
		// Turning the alarm off therefore clears it, and leaving it on does not create duplicates.
		deleteConferenceAlarm(db, conference.getId());
		if (conference.hasAlarm()) {
			ContentValues alarmValues = new ContentValues();
			alarmValues.put("confId", conference.getId());
			alarmValues.put("localOwner", localOwner);
			db.insert(notificationsPendingTable, null, alarmValues);
		}
		db.close();
	
	}	

	/**
	 * Removes only the pending row of the current localOwner. Rows with the same confId under
	 * another owner remain.
	 */
	private void deleteConferenceAlarm(SQLiteDatabase db, long confId) {
		db.delete(notificationsPendingTable, "confId=? AND localOwner=?", new String[] {""+confId, localOwner });
	}

	/**
	 * Opens its own writable handle around the shared delete helper.
	 */
	public void removeConferenceAlarm(long confId) throws DAOException {
		SQLiteDatabase db = this.getWritableDatabase();
		deleteConferenceAlarm(db, confId);
		db.close();
		
	}

	/**
	 * Returns only conference ids, not conferences. When localOwner is null the query is skipped
	 * and an empty list is returned.
	 */
	public List<Long> getAlarmConferencesPending() throws DAOException {

		ArrayList<Long> confIds = new ArrayList<Long>();
		DebugLogger.getInstance().debug(this.getClass(), "getAlarmConferencesPending()", "Getting conferences notifications pending for localOwner: " + localOwner);
		SQLiteDatabase db = this.getReadableDatabase();
		if (localOwner != null) {
			String query = "SELECT confId FROM " + notificationsPendingTable + " WHERE localOwner=?";
			String[] values = new String[] { localOwner };
			Cursor cur = db.rawQuery(query, values);
			while (cur.moveToNext()) {
				confIds.add(cur.getLong(0));
			}
			cur.close();
		}
		db.close();
		return confIds;
	
	}

	/**
	 * The main row is removed only if it belongs to localOwner. The contact, group and raw-contact
	 * rows are deleted by confId alone, while the alarm delete is again limited to localOwner.
	 */
	public synchronized void deleteConference(Conference conference) throws DAOException {
		DebugLogger.getInstance().debug(this.getClass(), "deleteConference("+conference+")", "Deleting conference...");
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(confsTable, "confId=? and localOwner=?", new String[] { ""+conference.getId(), localOwner }); 
		deleteConferenceContacts(db, conference.getId());
		deleteConferenceGroups(db, conference.getId());
		deleteConferenceRawContacts(db, conference.getId());
		deleteConferenceAlarm(db, conference.getId());
		db.close();
	
	}

	// Returns the first free id in the sequence of conference ids
	private synchronized long getNextConferenceId(SQLiteDatabase db) {
		long nextId = 1;
		long previousId = 0;
		Cursor cur = db.rawQuery("SELECT confId FROM " + confsTable + " ORDER BY confId ASC", new String[] { });
		boolean found = false;
		while (cur.moveToNext() && !found) {
			long id = cur.getLong(0);
			if (id != previousId + 1) {
				nextId = previousId + 1;
				found = true;
			} 
			previousId = id;
		}
		cur.close();
		if (!found) nextId = previousId + 1;
		return nextId;
	
	}

	/**
	 * Each stored row is resolved against the device contacts through getCachedContact for its
	 * name. The stored phone number then replaces the one from the device, so the number picked
	 * for this conference wins over the first phone found.
	 */
	private List<Contact> getConferenceContacts(SQLiteDatabase db, long confId) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cur = db.rawQuery("SELECT contactId, rawContactId, phoneNumber FROM " + confsContactsTable + " WHERE confId=?", 
				new String[] { ""+confId });
		while (cur.moveToNext()) {
			String contactId = cur.getString(0);
			String rawContactId = cur.getString(1);
			DebugLogger.getInstance().debug(this.getClass(), "getConferenceContacts("+confId+")", "contact id: " + contactId + ", rawId: " + rawContactId);
			// When the contact no longer exists on the device, this is the placeholder whose name
			// and number are "EMPTY", and the stored number still overwrites the latter.
			Contact ctct = getCachedContact(contactId, rawContactId);
			ctct.setPhoneNumber(cur.getString(2));
			contacts.add(ctct);
		}
		cur.close();
		return contacts;
	
	}

	/**
	 * groupId is read as text and parsed, so a stored value that is not a whole number throws
	 * NumberFormatException. Groups the group DAO cannot load are printed and skipped. The
	 * remaining groups then get their raw contacts from this class.
	 */
	private List<Group> getConferenceGroups(SQLiteDatabase db, long confId) throws DAOException {
		SQLiteGroupDAO groupDao = new SQLiteGroupDAO(context);
		ArrayList<Group> groups = new ArrayList<Group>();
		Cursor cur = db.rawQuery("SELECT groupId FROM " + confsGroupsTable + " WHERE confId=?", 
				new String[] { ""+confId });
		while (cur.moveToNext()) {
			String groupId = cur.getString(0);
			long gid = Long.parseLong(groupId);
			try {
				groups.add(groupDao.getGroup(gid));
			} catch (DAOException de) {
				de.printStackTrace();
			}
		}
		cur.close();
		// Any exception while loading a group's raw contacts stops the whole call with a
		// DAOException. getConference turns that into the server-synchronization flag.
		for (Group g : groups) {
			try {
				ArrayList<RawContact> rawContacts = getGroupRawContacts(g.getId());
				g.setRawContacts(rawContacts);
			} catch (Exception e) {
				throw new DAOException("es.braretro.vec.empresas.exception.EntryNotFound");
			}
			
		}
		return groups;
	
	}
	
	/**
	 * Conference members without a device contact are kept only as phone numbers, one RawContact
	 * per row.
	 */
	private List<RawContact> getConferenceRawContacts(SQLiteDatabase db, long confId) {
		ArrayList<RawContact> rawContacts = new ArrayList<RawContact>();
		Cursor cur = db.rawQuery("SELECT phoneNumber FROM " + confsRawContactsTable + " WHERE confId=?", 
				new String[] { ""+confId });
		while (cur.moveToNext()) {
			rawContacts.add(new RawContact(cur.getString(0)));
		}
		cur.close();
		return rawContacts;
	
	}
	
	/**
	 * Opens and closes its own readable handle. Returns the bare numbers stored for the group, or
	 * an empty list.
	 */
	public ArrayList<RawContact> getGroupRawContacts(long groupId) {
		ArrayList<RawContact> rawContacts = new ArrayList<RawContact>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT phoneNumber FROM " + groupsRawContactsTable + " WHERE groupId=?", 
				new String[] { ""+groupId });
		while (cur.moveToNext()) {
			rawContacts.add(new RawContact(cur.getString(0)));
		}
		cur.close();
		db.close();
		return rawContacts;
	
	}
	
	/**
	 * Only appends rows. Calling it twice for the same group stores each number twice, which is
	 * why updateGroupRawContacts deletes first.
	 */
	public void addGroupRawContacts(Group group) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (RawContact contact : group.getRawContacts()) {
			ContentValues cv = new ContentValues();
			cv.put("groupId", group.getId());
			cv.put("phoneNumber", contact.getPhoneNumber());
			db.insert(groupsRawContactsTable, null, cv);
		}
		db.close();
	
	}

	public void deleteGroupRawContacts(long groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(groupsRawContactsTable, "groupId=?", new String[] { "" + groupId });
		db.close();
	
	}
	
	/**
	 * The delete must come before the add, otherwise the old numbers remain alongside the new
	 * ones.
	 */
	public void updateGroupRawContacts(Group group) {
		deleteGroupRawContacts(group.getId());
		addGroupRawContacts(group);
	
	}
	
	/**
	 * These helpers use the caller's open handle and do not close it, so updateConference and
	 * deleteConference can chain several deletes on one connection.
	 */
	private void deleteConferenceContacts(SQLiteDatabase db, long confId) {
		db.delete(confsContactsTable, "confId=?", new String[] { ""+confId });
	
	}

	private void deleteConferenceGroups(SQLiteDatabase db, long confId) {
		db.delete(confsGroupsTable, "confId=?", new String[] { ""+confId });
	
	}
	
	private void deleteConferenceRawContacts(SQLiteDatabase db, long confId) {
		db.delete(confsRawContactsTable, "confId=?", new String[] { ""+confId });
	
	}
	
	/**
	 * Refreshes the SIM serial from the device first, because the owner row is keyed by it. Any
	 * previous row for this SIM is deleted before the insert, leaving at most one owner row per
	 * SIM.
	 */
	public synchronized void setPhoneOwner(PhoneOwner phoneOwner) throws DAOException {
		
		TelephonyManager tmanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		simSerialNumber = tmanager.getSimSerialNumber();
		
		DebugLogger.getInstance().debug(this.getClass(), "setPhoneOwner()", phoneOwner.toString());
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(ownerTable, "simSerialNumber=?", new String[] { simSerialNumber });
		
		ContentValues cv = new ContentValues();		
		cv.put("phoneNumber", phoneOwner.getPhoneNumber());
		cv.put("password", phoneOwner.getPassword());
		cv.put("accessAuthenticated", phoneOwner.isAccessAuthenticated() ? 1 : 0);
		cv.put("userName", phoneOwner.getUserName());
		cv.put("simSerialNumber", simSerialNumber);
		db.insert(ownerTable, null, cv);
		
		DebugLogger.getInstance().debug(this.getClass(), "setPhoneOwner()", "Setting invitation config to " + phoneOwner.getPhoneNumber() + " -> " + (phoneOwner.isAlarmOnConferenceInvitation() ? 1 : 0) + ", " + phoneOwner.getCalendarOnConferenceInvitation());
		// The invitation settings are replaced by the owner's phone number, not by the SIM. The
		// values object is cleared before reuse so owner columns do not leak into this insert.
		db.delete(conferenceInvitationConfigTable, "localOwner=?", new String[] { phoneOwner.getPhoneNumber() });
		cv.clear();
		cv.put("notification", phoneOwner.isAlarmOnConferenceInvitation() ? 1 : 0);
		cv.put("calendarId", phoneOwner.getCalendarOnConferenceInvitation());
		cv.put("localOwner", phoneOwner.getPhoneNumber());
		db.insert(conferenceInvitationConfigTable, null, cv);
		
		db.close();
	
	}
	
	/**
	 * The auto-configuration lookup opens and closes its own handle before this method opens the
	 * readable one. An owner row is accepted if it matches either the configured msisdn or the
	 * current SIM serial.
	 */
	public synchronized PhoneOwner getPhoneOwner() throws DAOException {
		
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Checking phone owner information...");
		PhoneOwner owner = null;
		AutoConfigurationData acData = getAutoConfigurationData(simSerialNumber);
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Opening readable database...");
		SQLiteDatabase db = this.getReadableDatabase();
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Phone owner query...");
		Cursor cur = db.rawQuery("SELECT phoneNumber,password,accessAuthenticated,userName,simSerialNumber FROM " + 
				ownerTable + " WHERE phoneNumber=? OR simSerialNumber=?", new String[] {String.valueOf(acData.application.msisdn), simSerialNumber});
		if (cur.moveToNext()) {
			// The returned phone number is always the configured msisdn, not the number stored in
			// the row. The SIM serial field is replaced by the serial stored in the row.
			String phoneNumber = acData.application.msisdn;
			String password = cur.getString(1);
			boolean accessAuthenticated = cur.getInt(2) == 1;
			String userName = cur.getString(3);
			simSerialNumber = cur.getString(4);
			owner = new PhoneOwner(phoneNumber, password, accessAuthenticated, userName);
			owner.setSimSerialNumber(simSerialNumber);
		}
		cur.close();
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Phone owner query CLOSED...");
		// Without a stored owner, a blank, unauthenticated owner is returned rather than null. The
		// invitation query below then looks up the empty phone number.
		if (owner == null) {
			DebugLogger.getInstance().warning(getClass(), "getPhoneOwner()", "Owner not found.");
			owner = new PhoneOwner("", "", false);
		}
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Phone invitations query...");
		cur = db.rawQuery("SELECT notification,calendarId from " + conferenceInvitationConfigTable + " where localOwner=?", new String[] {String.valueOf(owner.getPhoneNumber())});
		// If several invitation config rows exist for the number, the values of the last row read
		// are the ones kept.
		while (cur.moveToNext()) {
			boolean alarmOnInvitation = cur.getInt(0) == 1; 
			String calendarOnConferenceInvitation = cur.getString(1);
			owner.setAlarmOnConferenceInvitation(alarmOnInvitation);
			owner.setCalendarOnConferenceInvitation(calendarOnConferenceInvitation);
		}
		cur.close();
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Phone invitations query CLOSED...");
		db.close();
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", "Database CLOSED...");
		DebugLogger.getInstance().debug(getClass(), "getPhoneOwner()", owner.toString());
		return owner;
	
	}

	/**
	 * Reads the device contacts provider for phone data rows matching both the contact id and the
	 * raw contact id, ordered by display name, and uses only the first row. When nothing matches,
	 * the placeholder keeps "EMPTY" for name and number and no raw id is set.
	 */
	public synchronized Contact getCachedContact(String contactId, String rawContactId) {
		DebugLogger.getInstance().debug(getClass(), "getCachedContact()", "Getting contact from id: " + contactId + ", " + rawContactId);
		Contact contact = new Contact(contactId, "EMPTY", "EMPTY", "");
		String SELECTION = Phone.CONTACT_ID + "=?" +
				" AND "	 + Phone.RAW_CONTACT_ID + "=?";  
		Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI, null, SELECTION,
				new String[] { String.valueOf(contactId), String.valueOf(rawContactId) }, Phone.DISPLAY_NAME);
		if (phones.moveToNext()) {
			String contactName = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
			if (contactName == null) contactName = "EMPTY";
			String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			if (phoneNumber == null) phoneNumber = "EMPTY";
			
			DebugLogger.getInstance().debug(getClass(), "getCachedContact("+contactId+","+rawContactId+")", "contact name: " + contactName + ", phoneNumber: " + phoneNumber);
			// The number found on the device is passed through StringUtil.remove with a space
			// before being stored in the new Contact.
			contact = new Contact(contactId, contactName, StringUtil.remove(phoneNumber, ' '), "");
			contact.setRawId(rawContactId);
		}
		phones.close();
		return contact;
		
	}
	
	
	/**
	 * Returns null when the group has no stored image; setGroupImagePath relies on that to choose
	 * between insert and update.
	 */
	public String getGroupImagePath(long groupId) {
		String imagePath = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT imagePath FROM " + groupImagesTable + " WHERE groupId=?",
				new String[] { ""+groupId });
		if (cur.moveToNext()) {
			imagePath = cur.getString(0);
		}
		cur.close();
		db.close();
		return imagePath;
		
	}
	
	/**
	 * Check then write: an insert when no path is stored yet, otherwise an update, so each group
	 * keeps a single image row. Each step opens its own handle.
	 */
	public void setGroupImagePath(long groupId, String imagePath) {
		if (getGroupImagePath(groupId) == null) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();		
			cv.put("groupId", groupId);
			cv.put("imagePath", imagePath);
			db.insert(groupImagesTable, null, cv);
			db.close();
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();		
			cv.put("imagePath", imagePath);
			db.update(groupImagesTable, cv, "groupId=?", new String[] { ""+groupId });
			db.close();
		}
	}
	
	public void deleteGroupImagePath(long groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(groupImagesTable, "groupId=?", new String[] { ""+groupId });
		db.close();
	}

	/**
	 * Returns auto configuration data active for current SIM card
	 */
	public AutoConfigurationData getAutoConfigurationData(String simSerialNumber) {
		return getAutoConfigurationData(simSerialNumber, null);
	}
	
	/**
	 * Returns auto configuration data active for current SIM card, reusing an existing database
	 * connection when one is given
	 */
	public AutoConfigurationData getAutoConfigurationData(String simSerialNumber, SQLiteDatabase database) {
		AutoConfigurationData acData = new AutoConfigurationData();
		SQLiteDatabase db = database;
		if (db == null) db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT version,validity,appId,name,appRef,message_title,message_message,message_acceptBtn,message_rejectBtn,auth_authUrl,auth_alias,auth_token," +
				"auth_expirationTime,application_msisdn,application_conferenceNumber" +
				" FROM " + autoConfigurationTable + " WHERE simSerialNumber=?", new String[] { String.valueOf(simSerialNumber) });
		if (cur.moveToNext()) {
			acData.version = cur.getString(0);
			acData.validity = cur.getLong(1);
			acData.appId = cur.getString(2);
			acData.name = cur.getString(3);
			acData.appRef = cur.getString(4);
			acData.message.title = cur.getString(5);
			acData.message.message = cur.getString(6);
			acData.message.acceptBtn = cur.getInt(7);
			acData.message.rejectBtn = cur.getInt(8);
			acData.auth.authUrl = cur.getString(9);
			acData.auth.alias = cur.getString(10);
			acData.auth.token = cur.getString(11);
			acData.auth.expirationTime = cur.getLong(12);
			acData.application.msisdn = cur.getString(13);
			acData.application.conferenceNumber = cur.getString(14);
		}
		cur.close();
		if (database == null) db.close();
		// The error messages are loaded with a separate handle. Any failure there is only logged,
		// and the configuration is still returned without them.
		try {
			acData.application.errorMessages = getErrorMessages();
		} catch (Exception ex) {
			DebugLogger.getInstance().error(getClass(), "getAutoConfigurationData()", "Error retrieving error messages...", ex);
		}
		return acData;
	}
	
	/**
	 * Updates auto-configuration data
	 * @param acData
	 */
	public void setAutoConfigurationData(AutoConfigurationData acData) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(autoConfigurationTable, "application_msisdn=?", new String[] { localOwner });
		ContentValues cv = new ContentValues();
		cv.put("version", acData.version);
		cv.put("validity", acData.validity);
		cv.put("appId", acData.appId);
		cv.put("name", acData.name);
		cv.put("message_title", acData.message.title);
		cv.put("message_message", acData.message.message);
		cv.put("message_acceptBtn", acData.message.acceptBtn);
		cv.put("message_rejectBtn", acData.message.rejectBtn);
		cv.put("auth_authUrl", acData.auth.authUrl);
		cv.put("auth_alias", acData.auth.alias);
		cv.put("auth_token", acData.auth.token);
		cv.put("auth_expirationTime", acData.auth.expirationTime);
		cv.put("application_msisdn", acData.application.msisdn);
		cv.put("application_conferenceNumber", acData.application.conferenceNumber);
		cv.put("simSerialNumber", simSerialNumber);
		db.insert(autoConfigurationTable, null, cv);
		db.close();
		// Error messages are written after the configuration handle is closed; a failure is logged
		// and does not undo the configuration insert.
		try {
			setErrorMessages(acData.application.errorMessages);
		} catch (DAOException dae) {
			DebugLogger.getInstance().error(getClass(), "setAutoConfigurationData()", "Error setting error messages...", dae);
		}
		localOwner = acData.application.msisdn;
	
	}

	/**
	 * Removes the auto-configuration data of the local owner
	 */
	public void removeAutoConfigurationValidity() {
		SQLiteDatabase db = this.getWritableDatabase();
		DebugLogger.getInstance().debug(getClass(), "removeAutoConfigurationValidity()", "Removing configuration data for msisdn " + localOwner);
		db.delete(autoConfigurationTable, "application_msisdn=?", new String[] { localOwner });
		db.close();
	
	}
	/**
	 * Stores one row per contact with the phone number chosen for the group. Existing rows are not
	 * removed, which updateGroupContacts handles.
	 */
	public void addGroupContacts(Group group) throws DAOException {
		SQLiteDatabase db = this.getWritableDatabase();
		for (Contact c : group.getContacts()) {
			ContentValues cv = new ContentValues();
			cv.put("groupId", group.getId());
			cv.put("contactId", c.getId());
			cv.put("rawContactId",c.getRawId());
			cv.put("phoneNumber",c.getPhoneNumber());
			db.insert(groupsContactsTable, null, cv);
		}
		db.close();
	
	}

	/**
	 * Returns every number stored for this contact in this group, matched on group id, contact id
	 * and raw contact id together. The list is empty when none match.
	 */
	public List<String> getGroupContactPhoneNumbers(Group group, Contact c) throws DAOException {
		ArrayList<String> contactPhones = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT phoneNumber FROM " + groupsContactsTable + " WHERE groupId=? AND contactId=? AND rawContactId=?",
				new String[] {""+group.getId(),c.getId(),c.getRawId()});
		while (cur.moveToNext()) {
			DebugLogger.getInstance().debug(getClass(), "getGroupContactPhoneNumbers()", "Getting " + c.getName() + " - " + cur.getString(0));
			contactPhones.add(cur.getString(0));
		}
		cur.close();
		db.close();
		return contactPhones;
	
	}
	
	public void removeGroupContacts(Group group) throws DAOException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(groupsContactsTable, "groupId=?", new String[] { "" + group.getId() });
		db.close();
	
	}
	
	/**
	 * Remove before add, otherwise the group's old contact rows remain next to the new ones.
	 */
	public void updateGroupContacts(Group group) throws DAOException {
		removeGroupContacts(group);
		addGroupContacts(group);
	
	}

	private void onCreateVersion2(SQLiteDatabase db) {
		onCreateVersion2(db, false);
	
	}
	
	/**
	 * Brings a version-1 schema to version 2: two new tables, an error message table and owner
	 * columns on existing tables. The backfill below runs only on upgrade, because on a fresh
	 * install these tables are still empty.
	 */
	private void onCreateVersion2(SQLiteDatabase db, boolean onUpgrade) {
		DebugLogger.getInstance().debug(getClass(), "onCreateVersion2()", "Updating database...");
		db.execSQL("CREATE TABLE " + contactsHistoryTable + " (id TEXT, rawId TEXT, name TEXT, data TEXT, type INTEGER, count LONG, localOwner TEXT)");
		db.execSQL("CREATE TABLE " + conferenceInvitationConfigTable + " (notification INTEGER, calendarId TEXT, localOwner TEXT)");
		db.execSQL("ALTER TABLE " + confsTable + " ADD COLUMN localOwner TEXT");
		db.execSQL("ALTER TABLE " + confsTable + " ADD COLUMN owner TEXT");
		db.execSQL("ALTER TABLE " + ownerTable + " ADD COLUMN simSerialNumber TEXT");
		db.execSQL("ALTER TABLE " + autoConfigurationTable + " ADD COLUMN simSerialNumber TEXT");
		db.execSQL("ALTER TABLE " + notificationsPendingTable + " ADD COLUMN localOwner TEXT");
		db.execSQL("CREATE TABLE " + errorMessagesTable + " (key TEXT, message TEXT)");
		if (onUpgrade) {
			TelephonyManager tmanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			simSerialNumber = tmanager.getSimSerialNumber();
			DebugLogger.getInstance().debug(getClass(), "onCreateVersion2()", "Setting simSerialNumber=" + simSerialNumber + " for ownerTable...");
			ContentValues cv = new ContentValues();
			cv.put("simSerialNumber", simSerialNumber);
			// With no where clause, every existing owner row and auto-configuration row is tagged
			// with the current SIM serial.
			db.update(ownerTable, cv, null, null);
			DebugLogger.getInstance().debug(getClass(), "onCreateVersion2()", "Setting simSerialNumber=" + simSerialNumber + " for autoConfigurationTable...");
			cv.clear();
			cv.put("simSerialNumber", simSerialNumber);
			db.update(autoConfigurationTable, cv, null, null);
			// The open upgrade handle is passed in, because opening another handle from inside
			// onUpgrade is rejected by SQLiteOpenHelper.
			localOwner = getAutoConfigurationData(simSerialNumber, db).application.msisdn;
			DebugLogger.getInstance().debug(getClass(), "onCreateVersion2()", "Setting localOwner=" + localOwner+ " for old conferences...");
			// All existing conferences get localOwner as both localOwner and owner. They then stay
			// visible to this user and none reads back as an invitation.
			cv.clear();
			cv.put("localOwner", localOwner);
			cv.put("owner", localOwner);
			db.update(confsTable, cv, null, null);
			DebugLogger.getInstance().debug(getClass(), "onCreateVersion2()", "Setting localOwner=" + localOwner+ " for old conferences notifications pending...");
			cv.clear();
			cv.put("localOwner", localOwner);
			db.update(notificationsPendingTable, cv, null, null);
			DebugLogger.getInstance().debug(getClass(), "onCreateVersion2()", "Setting default conference invitation configuration...");
			// A default invitation config is created for the owner with notification set to 1 and
			// calendarId stored as the literal "NONE".
			cv.clear();
			cv.put("notification", 1);
			cv.put("calendarId", "NONE");
			cv.put("localOwner", localOwner);
			db.insert(conferenceInvitationConfigTable, null, cv);
		}
	}

	/**
	 * History rows of the contact type for the current localOwner, most used first. The two
	 * methods below differ only in the type code they filter on.
	 */
	public List<HistoryEntry> getFrequentContacts() {
		ArrayList<HistoryEntry> contactPhones = new ArrayList<HistoryEntry>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT id, rawId, name, data, count FROM " + contactsHistoryTable + " WHERE type=? AND localOwner=? ORDER BY count DESC",
				new String[] {""+HISTORY_CONTACT_TYPE, localOwner});
		while (cur.moveToNext()) {
			contactPhones.add(new HistoryEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), HISTORY_CONTACT_TYPE));
		}
		cur.close();
		db.close();
		return contactPhones;
	}

	public List<HistoryEntry> getFrequentRawContacts() {
		ArrayList<HistoryEntry> contactPhones = new ArrayList<HistoryEntry>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT id, rawId, name, data, count FROM " + contactsHistoryTable + " WHERE type=? AND localOwner=? ORDER BY count DESC",
				new String[] {""+HISTORY_RAWCONTACT_TYPE, localOwner});
		while (cur.moveToNext()) {
			contactPhones.add(new HistoryEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), HISTORY_RAWCONTACT_TYPE));
		}
		cur.close();
		db.close();
		return contactPhones;
	}

	public List<HistoryEntry> getFrequentGroups() {
		ArrayList<HistoryEntry> groups = new ArrayList<HistoryEntry>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT id, rawId, name, data, count FROM " + contactsHistoryTable + " WHERE type=? AND localOwner=? ORDER BY count DESC",
				new String[] {""+HISTORY_GROUP_TYPE, localOwner });
		while (cur.moveToNext()) {
			groups.add(new HistoryEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), HISTORY_GROUP_TYPE));
		}
		cur.close();
		db.close();
		return groups;
	}
	

	/**
	 * All history types for the current localOwner, highest count first. The type is read from
	 * each row, and addHistoryEntries uses this list to tell new entries from known ones.
	 */
	public List<HistoryEntry> getFrequentEntries() {
		ArrayList<HistoryEntry> groups = new ArrayList<HistoryEntry>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT id, rawId, name, data, count, type FROM " + contactsHistoryTable + " WHERE localOwner=? ORDER BY count DESC",
				new String[] {localOwner});
		while (cur.moveToNext()) {
			groups.add(new HistoryEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), cur.getInt(5)));
		}
		cur.close();
		db.close();
		return groups;
	}
	
	/**
	 * Matching relies on HistoryEntry equality through contains and indexOf. A known entry has its
	 * counter raised by one for each time it appears in the input; with a stored count of 5 and
	 * the entry given twice, 7 is written. An unknown entry is inserted with the counter it
	 * already carries. If it appears twice in the input, it is inserted twice.
	 */
	public void addHistoryEntries(ArrayList<HistoryEntry> hentries) {
		ArrayList<HistoryEntry> entriesToAdd = new ArrayList<HistoryEntry>();
		ArrayList<HistoryEntry> entriesToUpdate = new ArrayList<HistoryEntry>();
		// Current entries from database
		List<HistoryEntry> existingEntries = getFrequentEntries();
		// Splitting into existing entries (must be updated, increase counter) or not existing entries (insert into db after)
		for (HistoryEntry entry : hentries) {
			if (existingEntries.contains(entry)) {
				int existingPosition = existingEntries.indexOf(entry);
				HistoryEntry existingEntry = existingEntries.get(existingPosition);
				existingEntry.setCounter(existingEntry.getCounter() + 1);
				entriesToUpdate.add(existingEntry);
			} else {
				entriesToAdd.add(entry);
			}
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Adding new entries
		for (HistoryEntry entry : entriesToAdd) {
			ContentValues cv = new ContentValues();
			cv.put("id", entry.getId());
			cv.put("rawId", entry.getRawId());
			cv.put("name", entry.getName());
			cv.put("data", entry.getData());
			cv.put("type", entry.getType());
			cv.put("count", entry.getCounter());
			cv.put("localOwner", localOwner);
			db.insert(contactsHistoryTable, null, cv);
		}
		// Updating existing entries
		for (HistoryEntry entry : entriesToUpdate) {
			ContentValues cv = new ContentValues();
			cv.put("count", entry.getCounter());
			db.update(contactsHistoryTable, cv, "id=? AND rawId=? AND name=? AND type=? AND localOwner=?", new String[] { entry.getId(), entry.getRawId(), entry.getName(), ""+entry.getType(), localOwner });
		}
		db.close();
	}

	/**
	 * Deletes by the same five columns that addHistoryEntries uses to update.
	 */
	public void removeFrequentEntry(HistoryEntry historyEntry) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(contactsHistoryTable, "id=? AND rawId=? AND name=? AND type=? AND localOwner=?", 
				new String[] { historyEntry.getId(), historyEntry.getRawId(), historyEntry.getName(), "" + historyEntry.getType(), localOwner });
		db.close();
	}

	/**
	 * Appends without removing an earlier row for the same key. getErrorMessage then returns
	 * whichever matching row the cursor yields first.
	 */
	public void addErrorMessage(String key, String message) throws DAOException {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("message", message);
		db.insert(errorMessagesTable, null, cv);
		db.close();
	}
	
	/**
	 * Replaces the whole table, which is shared by all owners. propertyNames also lists keys from
	 * the Properties defaults, so those are stored too.
	 */
	public void setErrorMessages(Properties messages) throws DAOException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(errorMessagesTable, null, null);
		for (Enumeration<String> keys = (Enumeration<String>)messages.propertyNames(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			String message = messages.getProperty(key);
			ContentValues cv = new ContentValues();
			cv.put("key", key);
			cv.put("message", message);
			db.insert(errorMessagesTable, null, cv);
		}
		db.close();
	}
	
	/**
	 * A later row with a repeated key overwrites the earlier one in the returned Properties. An
	 * empty table gives an empty Properties.
	 */
	public Properties getErrorMessages() throws DAOException {
		Properties messages = new Properties();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT key, message FROM " + errorMessagesTable, null);
		while (cur.moveToNext()) {
			String key = cur.getString(0);
			String message = cur.getString(1);
			messages.setProperty(key, message);
		}
		cur.close();
		db.close();
		return messages;
	}

	/**
	 * Returns null when the key is not stored.
	 */
	public String getErrorMessage(String key) throws DAOException {
		String message = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT message FROM " + errorMessagesTable + " WHERE key=?", new String[] { key });
		if (cur.moveToNext()) {
			message = cur.getString(0);
		}
		cur.close();
		db.close();
		return message;
	}
	
	/**
	 * Logs every conference row of every owner. The invitation flag here compares the in-memory
	 * localOwner with the row's owner, not the row's own localOwner column.
	 */
	private void showAllConferences(SQLiteDatabase db) {
		Cursor cur = db.rawQuery("SELECT confId,pbxConferenceId,description,startTimestamp,endTimestamp,alarm,calendarId,pbxPhoneNumber,localOwner,owner" +
				" FROM " + confsTable, null);
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			long pbxConferenceId = cur.getLong(1);
			String description = cur.getString(2);
			long startTimestamp = cur.getLong(3);
			long endTimestamp = cur.getLong(4);
			boolean alarm = (cur.getInt(5)==1);
			String calendarId = cur.getString(6);
			String pbxPhoneNumber = cur.getString(7);
			String db_localOwner = cur.getString(8);
			String owner = cur.getString(9);
			if (db_localOwner == null) db_localOwner = "";
			if (owner == null) owner = "";
			boolean isInvitation = !localOwner.equals(owner);
			
			String msg = 
					"Conference(" + 
						"id:" + id +
						",descr:" + description + 
						",pbxConferenceId:" + pbxConferenceId +
						",pbxPhoneNumber:" + pbxPhoneNumber + 
						",start_ts:" + startTimestamp + 
						",end_ts:" + endTimestamp + 
						",alarm:" + alarm +
						",calId:" + calendarId + 
						",isInvitation:" + isInvitation +
						",owner:" + owner +
						",localOwner:" + db_localOwner + 
						",msisdn:" + localOwner +
					")";
			DebugLogger.getInstance().debug(getClass(), "showAllConferences()", msg);
		}
		cur.close();
	}
	
	/**
	 * Logs every pending notification row next to the in-memory localOwner, under the
	 * showAllConferences() tag.
	 */
	private void showNotificationsPending(SQLiteDatabase db) {
		Cursor cur = db.rawQuery("SELECT confId, localOwner FROM " + notificationsPendingTable, null);
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			String db_localOwner = cur.getString(1);
			
			String msg = 
					"Conference(" + 
						"id:" + id +
						",db_localOwner:" + db_localOwner + 
						",localOwner:" + localOwner + 
					")";
			DebugLogger.getInstance().debug(getClass(), "showAllConferences()", msg);
		}
		cur.close();
	}

}
