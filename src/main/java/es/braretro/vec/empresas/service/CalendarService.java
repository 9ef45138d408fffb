/*
 * Reads the phone's visible calendars and adds or deletes events in them through the Android
 * calendar content provider. The constructor picks one CalendarDAO by API level and every public
 * method forwards to it: below 14 the legacy column names and URIs are used, from 14 on the
 * CalendarContract constants. Both implementations share the static name-to-id Properties, which
 * getCalendars fills and getCalendarId reads, re-querying only when a name is missing. Events are
 * not tracked by row id; deletion finds them by calendar id, description, start and end, so a
 * delete only hits an event added with the same four values.
 */
package es.braretro.vec.empresas.service;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

/**
 * Service that retrieve the calendars available in the mobile and allows create and delete calendar event.
 */
public class CalendarService
{
  /**
   * Properties that contains the calendars name and identification.
   */
  private final static Properties calendars = new Properties();

  /**
   * Calendar's DAO implementation accord to the android SDK version.
   */
  private CalendarDAO calendarDAO;

  /**
   * Service constructor.
   * 
   * @param context
   *          the android application context
   */
  public CalendarService(Context context)
  {
    DebugLogger.getInstance().debug(this.getClass(), "CalendarService()", "Android SDK version: " + Build.VERSION.SDK);
    // The choice is made once per instance at construction; the device's API level cannot change
    // while the app runs.
    if (Build.VERSION.SDK_INT < 14)
    {
      DebugLogger.getInstance().debug(this.getClass(), "CalendarService()", "Old version of android calendar service");
      this.calendarDAO = new CalendarDAOAndroid8(context);
    }
    else
    {
      this.calendarDAO = new CalendarDAOAndroid14(context);
    }
  }

  /**
   * Returns all the calendars visible on the phone.
   * 
   * @return the calendars visible on the phone.
   */
  public CharSequence[] getCalendars()
  {
    // Besides returning the names, this refreshes the shared name-to-id cache that getCalendarId
    // relies on.
    return this.calendarDAO.getCalendars();
  }

  /**
   * Returns the calendar id for a specific calendar name.
   * 
   * @param calName
   *          the calendar name to get id
   * @return the calendar id for the name.
   */
  public String getCalendarId(String calName)
  {
    // Returns null when no visible calendar has that display name, even after a fresh query.
    return this.calendarDAO.getCalendarId(calName);
  }

  /**
   * Returns the calendar name for a specific calendar id.
   * 
   * @param calId
   *          the calendar id to get name
   * @return the calendar name for a id.
   */
  public String getCalendarName(String calId)
  {
    return this.calendarDAO.getCalendarName(calId);
  }

  /**
   * Add an event to a calendar.
   * 
   * @param calEvent
   *          the calendar event to add
   */
  public void addCalendarEvent(CalendarEvent calEvent)
  {
    this.calendarDAO.addCalendarEvent(calEvent);
  }

  /**
   * Delete an event from a calendar.
   * 
   * @param calEvent
   *          the calendar event to delete
   */
  public void deleteCalendarEvent(CalendarEvent calEvent)
  {
    this.calendarDAO.deleteCalendarEvent(calEvent);
  }

  /**
   * Interface for different DAO implementation of Calendar retrieving the data for use the android calendar api.
   */
  interface CalendarDAO
  {
    /**
     * Returns all the calendars visible on the phone.
     * 
     * @return the calendars visible on the phone.
     */
    public CharSequence[] getCalendars();

    /**
     * Returns the calendar id for a specific calendar name.
     * 
     * @param calName
     *          the calendar name to get id
     * @return the calendar id for the name.
     */
    public String getCalendarId(String calName);

    /**
     * Returns the calendar name for a specific calendar id.
     * 
     * @param calId
     *          the calendar id to get name
     * @return the calendar name for a id.
     */
    public String getCalendarName(String calId);

    /**
     * Add an event to a calendar.
     * 
     * @param calEvent
     *          the calendar event to add
     */
    public void addCalendarEvent(CalendarEvent calEvent);

    /**
     * Delete an event from a calendar.
     * 
     * @param calEvent
     *          the calendar event to delete
     */
    public void deleteCalendarEvent(CalendarEvent calEvent);
  }

  /**
   * Calendar DAO for Android API level 14 and later.
   */
  @SuppressLint("NewApi")
  class CalendarDAOAndroid14 implements CalendarDAO
  {
    private final static String EVENTS_URI = "content://com.android.calendar/events";

    private Context context;

    public CalendarDAOAndroid14(Context context)
    {
      this.context = context;
    }

    public CharSequence[] getCalendars()
    {

      // Display names for the caller in cursor order; duplicates stay in this list even though the
      // cache keeps one id per name.
      ArrayList<CharSequence> visCal = new ArrayList<CharSequence>();
      // The columns to retrieve
      final String[] projection = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };
      Cursor visCals = null;

      try
      {
        ContentResolver cr = this.context.getContentResolver();

        // Only calendars flagged visible are listed, so hidden ones never reach the cache.
        visCals = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, "visible=1", null, null);

        if ((visCals != null) && (visCals.moveToFirst()))
        {
          int mNameColumn = visCals.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
          int mIdColumn = visCals.getColumnIndex(CalendarContract.Calendars._ID);
          String calName;
          String calId;
          do
          {
            calName = visCals.getString(mNameColumn);
            calId = visCals.getString(mIdColumn);
            // Rows without an id are skipped entirely, so their names appear neither in the list
            // nor in the cache.
            if (calId != null)
            {
              // Entries are added and never removed, so a name stays resolvable after its calendar
              // is hidden or renamed; with two calendars of the same name the later row's id wins.
              // The "" + prefix turns a null name into the text "null".
              calendars.setProperty("" + calName, calId);
              visCal.add("" + calName);
            }
          } while (visCals.moveToNext());
        }
      }
      catch (RuntimeException re)
      {
        // A failure during iteration keeps the names already collected, so the caller may get a
        // partial array; a failed query gives an empty one.
        DebugLogger.getInstance().warning(this.getClass(), "getCalendars()", "No calendars access available. ", re);
      }
      finally
      {
        // Closing in finally releases the cursor on both the normal and the failure path.
        if (visCals != null)
        {
          visCals.close();
        }
      }

      return visCal.toArray(new CharSequence[0]);
    }

    public String getCalendarId(String calName)
    {
      // Re-queries only on a miss; a cached id is returned without checking that the calendar
      // still exists.
      if (calendars.getProperty(calName) == null)
      {
        this.getCalendars();
      }
      return calendars.getProperty(calName);
    }

    public String getCalendarName(String calId)
    {
      String calName = null;
      // The columns to retrieve
      final String[] projection = new String[] { CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };
      Cursor visCals = null;

      try
      {
        ContentResolver cr = this.context.getContentResolver();

        // The id is bound as a selection argument, so it needs no quoting; a hidden or unknown
        // calendar yields no row and hence null.
        visCals = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, "visible=1 and " + CalendarContract.Calendars._ID + "=?",
            new String[] { calId }, null);

        if ((visCals != null) && (visCals.moveToFirst()))
        {
          int mNameColumn = visCals.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
          // Only the first row is read; matching on the calendar id selects a single calendar.
          calName = visCals.getString(mNameColumn);
        }
      }
      catch (RuntimeException re)
      {
        DebugLogger.getInstance().warning(this.getClass(), "getCalendars()", "No calendars access available. ", re);
      }
      finally
      {
        if (visCals != null)
        {
          visCals.close();
        }
      }

      return calName;
    }

    @Override
    @SuppressLint("NewApi")
    public void addCalendarEvent(CalendarEvent calEvent)
    {
      ContentValues event = new ContentValues();
      // The provider reads DTSTART and DTEND as epoch milliseconds, and the same values must be
      // kept to delete the event later.
      event.put(CalendarContract.Events.CALENDAR_ID, calEvent.getCalendarId());
      event.put(CalendarContract.Events.TITLE, calEvent.getTitle());
      event.put(CalendarContract.Events.DESCRIPTION, calEvent.getDescription());
      event.put(CalendarContract.Events.DTSTART, calEvent.getStartTime());
      event.put(CalendarContract.Events.DTEND, calEvent.getEndTime());
      event.put(CalendarContract.Events.HAS_ALARM, (calEvent.hasAlarm() ? 1 : 0));
      // The time zone recorded is the device default at the moment of insertion.
      event.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.Calendar.getInstance().getTimeZone().getID());

      DebugLogger.getInstance().debug(this.getClass(), "addCalendarEvent()", "Adding calendar event: " + calEvent);
      // The returned row URI is dropped, so the event can later be found only by its field values.
      // Unlike the legacy DAO, no exception is caught here, so a failed insert reaches the caller.
      this.context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    @Override
    @SuppressLint("NewApi")
    public void deleteCalendarEvent(CalendarEvent calEvent)
    {
      // Delete the event based in the parameters
      String where = CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DESCRIPTION + "=? AND "
          + CalendarContract.Events.DTSTART + "=? AND " + CalendarContract.Events.DTEND + "=?";
      // Numbers are bound as decimal text: a start of 1700000059000 is passed as "1700000059000".
      // Every row matching all four values is deleted, so two identical events go together.
      String[] selectionArgs = new String[] { calEvent.getCalendarId(), calEvent.getDescription(), "" + calEvent.getStartTime(),
          "" + calEvent.getEndTime() };

      DebugLogger.getInstance().debug(this.getClass(), "deleteCalendarEvent()", "Deleting calendar event: " + calEvent);
      try
      {
        this.context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, where, selectionArgs);
      }
      catch (IllegalArgumentException iae)
      {
        // Only IllegalArgumentException is swallowed; any other failure propagates to the caller.
        DebugLogger.getInstance().warning(this.getClass(), "deleteCalendarEvent()", "Cannot delete event from phone calendar: " + iae.getMessage());
      }
    }
  }

  /**
   * Calendar DAO for Android versions older than API level 14.
   */
  class CalendarDAOAndroid8 implements CalendarDAO
  {
    private final static String CALENDARS_URI = "content://com.android.calendar/calendars";

    private final static String EVENTS_URI = "content://com.android.calendar/events";

    private Context context;

    public CalendarDAOAndroid8(Context context)
    {
      this.context = context;
    }

    public CharSequence[] getCalendars()
    {
      ArrayList<CharSequence> visCal = new ArrayList<CharSequence>();
      // The columns to retrieve
      final String[] projection = new String[] { "_id", "displayName" };

      Uri calendarsUri = Uri.parse(CALENDARS_URI);
      Cursor visCals = null;
      try
      {
        // The legacy column "selected" plays the part that "visible" plays in the newer DAO.
        visCals = this.context.getContentResolver().query(calendarsUri, projection, "selected=1", null, null);

        if ((visCals != null) && (visCals.moveToFirst()))
        {
          int mNameColumn = visCals.getColumnIndex("displayName");
          int mIdColumn = visCals.getColumnIndex("_id");
          String calName;
          String calId;
          do
          {
            calName = visCals.getString(mNameColumn);
            calId = visCals.getString(mIdColumn);
            if (calId != null)
            {
              DebugLogger.getInstance().debug(this.getClass(), "getCalendars()", "Calendar: " + calId + ": " + calName);
              // Writes into the same static cache as the newer DAO under the same rules: no
              // removal, the last duplicate name wins, null names stored as "null".
              calendars.setProperty("" + calName, calId);
              visCal.add("" + calName);
            }
          } while (visCals.moveToNext());
        }
      }
      catch (RuntimeException re)
      {
        DebugLogger.getInstance().warning(this.getClass(), "getCalendars()", "No calendars access available. Could be Android 4.0...", re);
      }
      finally
      {
        if (visCals != null)
        {
          visCals.close();
        }
      }

      return visCal.toArray(new CharSequence[0]);
    }

    public String getCalendarId(String calName)
    {
      DebugLogger.getInstance().debug(this.getClass(), "getCalendars()", "Calendar: " + calName + " id: " + calendars.getProperty(calName));
      // Same miss-then-refresh rule as the newer DAO; the two log lines show the id before and
      // after any refresh.
      String calId = calendars.getProperty(calName);
      if (calId == null)
      {
        this.getCalendars();
      }
      calId = calendars.getProperty(calName);
      DebugLogger.getInstance().debug(this.getClass(), "getCalendars()", "Calendar: " + calName + " id: " + calId);

      return calId;
    }

    public String getCalendarName(String calId)
    {
      // The columns to retrieve
      final String[] projection = new String[] { "displayName" };

      // This local Uri named calendars hides the static cache inside this method, so the method
      // neither reads nor updates the cache.
      Uri calendars = Uri.parse(CALENDARS_URI);
      Cursor visCals = null;
      try
      {
        ContentResolver cr = this.context.getContentResolver();

        DebugLogger.getInstance().debug(this.getClass(), "getCalendarName()", "Search for id: " + calId);
        // Bound id plus "selected=1": an unselected calendar returns null just like an unknown id.
        visCals = cr.query(calendars, projection, "selected=1 and _id=?", new String[] { calId }, null);

        if ((visCals != null) && (visCals.moveToFirst()))
        {
          int mNameColumn = visCals.getColumnIndex("displayName");
          String calName = visCals.getString(mNameColumn);
          DebugLogger.getInstance().debug(this.getClass(), "getCalendarName()", "Calendar: " + calId + ": " + calName);
          // Returning inside try still runs finally, so the cursor is closed before the name is
          // handed back.
          return calName;
        }
        else
        {
          DebugLogger.getInstance().debug(this.getClass(), "getCalendarName()", "NO CALENDAR RESULTS....");
        }
      }
      catch (RuntimeException re)
      {
        DebugLogger.getInstance().warning(this.getClass(), "getCalendarName()", "No calendars access available. Could be Android 4.0...", re);
      }
      finally
      {
        if (visCals != null)
        {
          visCals.close();
        }
      }

      // Reached when no row matched or the query failed.
      return null;
    }

    @Override
    public void addCalendarEvent(CalendarEvent calEvent)
    {
      // No time zone column is set on this path, unlike the newer DAO.
      ContentValues event = new ContentValues();
      event.put("calendar_id", calEvent.getCalendarId());
      event.put("title", calEvent.getTitle());
      event.put("description", calEvent.getDescription());

      event.put("dtstart", calEvent.getStartTime());
      event.put("dtend", calEvent.getEndTime());

      event.put("hasAlarm", (calEvent.hasAlarm() ? 1 : 0));

      Uri eventsUri = Uri.parse(EVENTS_URI);
      DebugLogger.getInstance().debug(this.getClass(), "addCalendarEvent()", "Adding calendar event: " + calEvent);
      DebugLogger.getInstance().debug(this.getClass(), "addCalendarEvent()", "Adding calendar event: context: " + this.context);

      DebugLogger.getInstance().debug(this.getClass(), "addCalendarEvent()",
          "Adding calendar event: context.getContentResolver(): " + this.context.getContentResolver());
      DebugLogger.getInstance().debug(this.getClass(), "addCalendarEvent()", "Adding calendar event: eventsUri: " + eventsUri);
      DebugLogger.getInstance().debug(this.getClass(), "addCalendarEvent()", "Adding calendar event: calEvent: " + calEvent);

      try
      {
        // Any Exception is caught and logged, so a failed insert is not reported to the caller.
        this.context.getContentResolver().insert(eventsUri, event);
      }
      catch (Exception e)
      {
        DebugLogger.getInstance().warning(this.getClass(), "addCalendarEvent()", "Cannot add event to phone calendar: " + e.getMessage());
      }
    }

    @Override
    public void deleteCalendarEvent(CalendarEvent calEvent)
    {
      // Delete the event based in the parameters
      Uri eventsUri = Uri.parse(EVENTS_URI);
      String where = "calendar_id=? AND description=? AND dtstart=? AND dtend=?";
      // Same four-value match and decimal conversion as the newer DAO; the event must carry
      // exactly the values it was added with.
      String[] selectionArgs = new String[] { calEvent.getCalendarId(), calEvent.getDescription(), "" + calEvent.getStartTime(),
          "" + calEvent.getEndTime() };

      DebugLogger.getInstance().debug(this.getClass(), "deleteCalendarEvent()", "Deleting calendar event: " + calEvent);
      DebugLogger.getInstance().debug(this.getClass(), "deleteCalendarEvent()", "Deleting calendar event: context: " + this.context);
      DebugLogger.getInstance().debug(this.getClass(), "deleteCalendarEvent()", "Deleting calendar event: context.getContentResolver(): " + this.context.getContentResolver());
      DebugLogger.getInstance().debug(this.getClass(), "deleteCalendarEvent()", "Deleting calendar event: eventsUri: " + eventsUri);
      DebugLogger.getInstance().debug(this.getClass(), "deleteCalendarEvent()", "Deleting calendar event: calEvent: " + calEvent);
      try
      {
        this.context.getContentResolver().delete(eventsUri, where, selectionArgs);
      }
      catch (IllegalArgumentException iae)
      {
        DebugLogger.getInstance().warning(this.getClass(), "deleteCalendarEvent()", "Cannot delete event from phone calendar: " + iae.getMessage());
      }
    }

  }

}
