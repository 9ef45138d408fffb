package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stands for the phone's media store (authority "media"), as far as the gallery's picked images
 * go: one in-memory SQLite table of images (_id, _data = the file path, _display_name, mime_type).
 * content://media/external/images/media lists them; .../media/<id> is one picked image.
 */
public class MediaStoreStub extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " mime_type TEXT, date_added INTEGER)");
		return true;
	}

	private static boolean isImages(Uri uri)
	{
		return uri.getPathSegments().size() >= 3 && uri.getPathSegments().get(1).equals("images")
				&& uri.getPathSegments().get(2).equals("media");
	}

	private static String where(Uri uri, String selection)
	{
		return ContactsProviderStub.and(uri.getPathSegments().size() == 4 ? "_id=" + ContentUris.parseId(uri) : null, selection);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!isImages(uri))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return db.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (!isImages(uri))
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = db.insertOrThrow("images", null, values);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return db.update("images", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return db.delete("images", where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		// Any single image gives image/png whatever mime_type its row holds, unlike the real media
		// store, which answers with the row's own type.
		return uri.getPathSegments().size() == 4 ? "image/png" : "vnd.android.cursor.dir/image";
	}
}
