package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * Stands for the phone's contacts provider (authority com.android.contacts), held in an in-memory
 * SQLite database: contacts, raw contacts, data rows (names, phone numbers, photos, group
 * memberships) and groups, with the views the real provider offers on them (data, data/phones,
 * groups_summary with its member count, a contact's photo). Queries, inserts, updates and deletes
 * take the caller's projection, selection, arguments and order as they are.
 */
public class ContactsProviderStub extends ContentProvider
{
	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, RAW_CONTACTS = 4,
			RAW_CONTACT = 5, DATA = 6, DATUM = 7, PHONES = 8, PHONE = 9, GROUPS = 10, GROUP = 11,
			GROUPS_SUMMARY = 12;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE);
		MATCHER.addURI(a, "data/#", DATUM);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP);
		MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		// Each onCreate starts an empty in-memory database, so nothing added outlives this
		// provider; the real contacts provider keeps its rows on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0,"
				+ " is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
		for (int i = 1; i <= 14; i++)
			data.append(", data").append(i).append(" TEXT");
		data.append(", data15 BLOB)");
		db.execSQL(data.toString());
		db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
				+ " system_id TEXT, group_visible INTEGER DEFAULT 0, sourceid TEXT, deleted INTEGER DEFAULT 0,"
				+ " account_name TEXT, account_type TEXT, should_sync INTEGER DEFAULT 1)");
		db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, (SELECT d.data1 FROM data d"
				+ " WHERE d.raw_contact_id = r._id AND d.mimetype = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
				+ "' LIMIT 1) AS display_name FROM raw_contacts r");
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.starred AS starred,"
				+ " (SELECT r.display_name FROM view_raw_contacts r WHERE r.contact_id = c._id ORDER BY r._id LIMIT 1) AS display_name,"
				+ " (SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
				+ " AND d.mimetype = '" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' LIMIT 1) AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
				+ " AND d.mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM contacts c");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name,"
				+ " r.account_name AS account_name, r.account_type AS account_type"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id LEFT JOIN view_contacts c ON c._id = r.contact_id");
		db.execSQL("CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT r.contact_id) FROM data d"
				+ " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype = '"
				+ CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND d.data1 = g._id AND r.deleted = 0) AS summ_count"
				+ " FROM contact_groups g");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table;
		String where = null;
		switch (match(uri))
		{
			case CONTACTS: table = "view_contacts"; break;
			case CONTACT: table = "view_contacts"; where = "_id=" + ContentUris.parseId(uri); break;
			case CONTACT_PHOTO:
				table = "view_data";
				where = "_id=(SELECT photo_id FROM view_contacts WHERE _id=" + uri.getPathSegments().get(1) + ")";
				break;
			case RAW_CONTACTS: table = "view_raw_contacts"; break;
			case RAW_CONTACT: table = "view_raw_contacts"; where = "_id=" + ContentUris.parseId(uri); break;
			case DATA: table = "view_data"; break;
			case DATUM: table = "view_data"; where = "_id=" + ContentUris.parseId(uri); break;
			case PHONES: table = "view_data"; where = phoneRows(); break;
			case PHONE: table = "view_data"; where = phoneRows() + " AND _id=" + ContentUris.parseId(uri); break;
			case GROUPS: table = "contact_groups"; break;
			case GROUP: table = "contact_groups"; where = "_id=" + ContentUris.parseId(uri); break;
			default: table = "view_groups_summary"; break;
		}
		Cursor c = db.query(table, projection, and(where, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static String phoneRows()
	{
		return "mimetype='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
	}

	/** Joins two conditions with AND, leaving out a null one or a blank second one; the other stubs use it too. */
	static String and(String a, String b)
	{
		if (a == null)
			return b;
		if (b == null || b.trim().isEmpty())
			return a;
		return "(" + a + ") AND (" + b + ")";
	}

	private int match(Uri uri)
	{
		int m = MATCHER.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		long id;
		switch (match(uri))
		{
			case RAW_CONTACTS:
				if (!v.containsKey(ContactsContract.RawContacts.CONTACT_ID))
					v.put(ContactsContract.RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "starred", new ContentValues()));
				id = db.insertOrThrow("raw_contacts", null, v);
				return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			case DATA:
				// Data rows are stored exactly as given: unlike the real provider, this stub does
				// not fill derived columns such as a phone's normalised number or a name's split
				// parts, and it does not resize photos.
				id = db.insertOrThrow("data", null, v);
				notifyChange(ContactsContract.Data.CONTENT_URI);
				return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			case GROUPS:
				id = db.insertOrThrow("contact_groups", null, v);
				notifyChange(ContactsContract.Groups.CONTENT_URI);
				return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
			default:
				throw new UnsupportedOperationException("Insert not supported on " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = tableFor(uri);
		int n = db.update(table, values, and(idOf(uri), selection), selectionArgs);
		notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = tableFor(uri);
		String where = and(idOf(uri), selection);
		int n;
		if (table.equals("contact_groups"))
		{
			// As for an app (not a sync adapter): the memberships go, the group is marked deleted.
			Cursor ids = db.query(table, new String[] { "_id" }, where, selectionArgs, null, null, null);
			while (ids.moveToNext())
				db.delete("data", "mimetype=? AND data1=?",
						new String[] { CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, ids.getString(0) });
			ids.close();
			ContentValues deleted = new ContentValues();
			deleted.put(ContactsContract.Groups.DELETED, 1);
			n = db.update(table, deleted, and("deleted=0", where), selectionArgs);
		}
		else
			n = db.delete(table, where, selectionArgs);
		notifyChange(uri);
		return n;
	}

	private String tableFor(Uri uri)
	{
		switch (match(uri))
		{
			case RAW_CONTACTS: case RAW_CONTACT: return "raw_contacts";
			case DATA: case DATUM: return "data";
			case GROUPS: case GROUP: return "contact_groups";
			// Contacts and phone Uris cannot be written here, so updating a contact's starred flag
			// throws in this stub, where the real provider accepts it.
			default: throw new UnsupportedOperationException("Writing not supported on " + uri);
		}
	}

	private String idOf(Uri uri)
	{
		switch (match(uri))
		{
			case RAW_CONTACT: case DATUM: case GROUP: return "_id=" + ContentUris.parseId(uri);
			default: return null;
		}
	}

	private void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri)
	{
		switch (match(uri))
		{
			case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
			case CONTACT: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
			case RAW_CONTACTS: return ContactsContract.RawContacts.CONTENT_TYPE;
			case RAW_CONTACT: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
			case PHONES: return CommonDataKinds.Phone.CONTENT_TYPE;
			case PHONE: return CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			case GROUPS: case GROUPS_SUMMARY: return ContactsContract.Groups.CONTENT_TYPE;
			case GROUP: return ContactsContract.Groups.CONTENT_ITEM_TYPE;
			// In this stub, data, data/# and contacts/#/photo give null, while the real provider
			// names a MIME type for each of them.
			default: return null;
		}
	}
}
