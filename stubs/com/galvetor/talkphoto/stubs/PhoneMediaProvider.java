/*
 * Stand-in for the phone's media provider (authority "media"), which is not here. Tests register it
 * with Robolectric.setupContentProvider. It holds the pictures scanned into it: "scan_file" adds a
 * path and answers its content Uri, query answers their rows (_id, _data) and openFile opens the file.
 */
package com.galvetor.talkphoto.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhoneMediaProvider extends ContentProvider
{
	private final List<String> paths = new ArrayList<String>();	// row _id is index + 1

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		if (!"scan_file".equals(method))
			return null;
		if (!paths.contains(arg))
			paths.add(arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.indexOf(arg) + 1));
		return out;
	}

	/**
	 * Ignores projection, selection and sort order and answers _id and _data for every row, or for
	 * the id that ends the Uri; the platform's provider applies them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor rows = new MatrixCursor(new String[] {"_id", "_data"});
		for (int i = 0; i < paths.size(); i++)
			if (!uri.getLastPathSegment().matches("\\d+") || ContentUris.parseId(uri) == i + 1)
				rows.addRow(new Object[] {i + 1, paths.get(i)});
		return rows;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		int id = (int) ContentUris.parseId(uri);
		if (id < 1 || id > paths.size())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(paths.get(id - 1)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri)
	{
		// Null for every Uri, unlike the platform provider, which gives the item's MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
