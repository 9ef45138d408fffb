package stub;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Stands for the phone the app runs on: its SIM (ready, with a serial number and this device's
 * number), the permissions the user granted (all that the manifest asks for), and the phone's own
 * content providers (contacts, calendar, media store), which do not exist under Robolectric.
 */
public class Phone
{
	/** This device's number (MSISDN), as the network knows it. */
	public static String msisdn = "+34600100200";

	/** The SIM's serial number (ICCID). */
	public static String simSerial = "8934012345678901234";

	private static Application app;

	/**
	 * Registers the contacts, calendar and media store stand-ins, makes the SIM ready and grants
	 * the manifest's permissions.
	 */
	public static void setUp(Application application)
	{
		app = application;
		Robolectric.buildContentProvider(ContactsProviderStub.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(CalendarProviderStub.class).create(CalendarContract.AUTHORITY);
		Robolectric.buildContentProvider(MediaStoreStub.class).create(MediaStore.AUTHORITY);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(tm).setSimSerialNumber(simSerial);
		Shadows.shadowOf(tm).setLine1Number(msisdn);
		setSimReady(true);
		try
		{
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Puts the SIM in (ready) or takes it out (absent). */
	public static void setSimReady(boolean ready)
	{
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(tm).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
	}

	/**
	 * Adds a phone-book contact with one mobile number, as the contacts app would (a raw contact,
	 * its name row and its phone row). Returns the contact id.
	 */
	public static long addContact(String name, String number)
	{
		ContentResolver cr = app.getContentResolver();
		Uri raw = cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		long rawId = ContentUris.parseId(raw);
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		v.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		v.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put(CommonDataKinds.Phone.NUMBER, number);
		v.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		return contactIdOf(rawId);
	}

	/** Sets a contact's photo (encoded image bytes, e.g. PNG) on the contact's first raw contact. */
	public static void addContactPhoto(long contactId, byte[] photo)
	{
		ContentResolver cr = app.getContentResolver();
		android.database.Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { "" + contactId }, null);
		c.moveToFirst();
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, c.getLong(0));
		c.close();
		v.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		v.put(CommonDataKinds.Photo.PHOTO, photo);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	private static long contactIdOf(long rawId)
	{
		android.database.Cursor c = app.getContentResolver().query(
				ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
				new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Adds a visible local calendar; returns its id. */
	public static long addCalendar(String name)
	{
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Calendars.NAME, name);
		v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		v.put(CalendarContract.Calendars.VISIBLE, 1);
		v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
		v.put(CalendarContract.Calendars.ACCOUNT_NAME, msisdn);
		v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		Uri uri = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
		return ContentUris.parseId(uri);
	}

	/**
	 * Puts an image file into the media store, as the gallery knows it; returns the content Uri
	 * that the gallery hands back when the user picks it (ACTION_PICK).
	 */
	public static Uri addImage(String path)
	{
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, path);
		v.put(MediaStore.Images.Media.DISPLAY_NAME, new java.io.File(path).getName());
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}
}
