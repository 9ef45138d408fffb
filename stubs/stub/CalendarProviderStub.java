/*
 * Keeps its tables in an in-memory SQLite database that is created in onCreate, so nothing
 * outlives the provider instance, whereas the real calendar provider stores its data on the
 * device. Only the calendars and events URIs, and single rows of each, are matched; any other URI
 * throws IllegalArgumentException.
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stands for the phone's calendar provider (authority com.android.calendar), held in an in-memory
 * SQLite database: the Calendars and Events tables with the columns of CalendarContract. Queries,
 * updates and deletes take the caller's selection as it is; an event insert checks what the real
 * provider checks (calendar_id, dtstart, dtend or duration, eventTimezone).
 */
public class CalendarProviderStub extends ContentProvider
{
	private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
				+ " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, ownerAccount TEXT,"
				+ " calendar_timezone TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
				+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
				+ " eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
				+ " rrule TEXT, eventStatus INTEGER, deleted INTEGER NOT NULL DEFAULT 0)");
		return true;
	}

	private int match(Uri uri)
	{
		int m = MATCHER.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URL " + uri);
		return m;
	}

	private static String table(int m)
	{
		return m == CALENDARS || m == CALENDAR ? "Calendars" : "Events";
	}

	private static String where(Uri uri, int m, String selection)
	{
		return ContactsProviderStub.and(m == CALENDAR || m == EVENT ? "_id=" + ContentUris.parseId(uri) : null, selection);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int m = match(uri);
		Cursor c = db.query(table(m), projection, where(uri, m, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int m = match(uri);
		if (m == EVENTS)
		{
			if (values.get(Events.CALENDAR_ID) == null)
				throw new IllegalArgumentException("New events must specify a calendar id");
			if (!values.containsKey(Events.DTSTART))
				throw new IllegalArgumentException("DTSTART cannot be empty.");
			if (!values.containsKey(Events.DTEND) && !values.containsKey(Events.DURATION))
				throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
			if (values.get(Events.EVENT_TIMEZONE) == null)
				throw new IllegalArgumentException("EVENT_TIMEZONE cannot be empty.");
		}
		else if (m != CALENDARS)
			throw new UnsupportedOperationException("Cannot insert into that URL: " + uri);
		long id = db.insertOrThrow(table(m), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(m == EVENTS ? Events.CONTENT_URI : Calendars.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int m = match(uri);
		int n = db.update(table(m), values, where(uri, m, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int m = match(uri);
		int n = db.delete(table(m), where(uri, m, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (match(uri))
		{
			case EVENTS: return "vnd.android.cursor.dir/event";
			case EVENT: return "vnd.android.cursor.item/event";
			default: return null;
		}
	}
}
