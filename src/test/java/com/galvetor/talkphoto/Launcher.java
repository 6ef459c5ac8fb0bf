/*
 * Test helpers that start the app as the launcher does and act for outside apps. launch marks
 * external storage mounted and builds whichever activity the package's launch intent names, and
 * start casts that to TalkingphotoActivity. The picture helpers write solid-colour images as a
 * camera or gallery would, and pick registers a file with the media provider before answering the
 * album request with its Uri.
 */
package com.galvetor.talkphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.galvetor.talkphoto.stubs.PhoneMediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a phone does, from the launcher activity that the manifest names, and acts for its gallery. */
final class Launcher
{
	private Launcher() {}

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException
	{
		// Set before setup so that external storage, which the tests read and write, is available
		// while the activity is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry, so tests follow a change of launch
		// activity; setup drives it from create to resumed and visible.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	static TalkingphotoActivity start() throws ClassNotFoundException
	{
		return (TalkingphotoActivity) launch().get();
	}

	static String sdpath()
	{
		return Environment.getExternalStorageDirectory().toString();
	}

	/** Writes a picture of one colour to out, as a camera or gallery app has it. */
	static void picture(OutputStream out, int width, int height, int color, Bitmap.CompressFormat format) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Quality 100 keeps a JPEG near the colour, and PNG ignores it; the stream is closed here,
		// so each call needs a fresh one.
		bitmap.compress(format, 100, out);
		out.close();
	}

	/** Writes a PNG of one colour at path under external storage. */
	static File picture(String path, int width, int height, int color) throws Exception
	{
		File file = new File(sdpath(), path);
		file.getParentFile().mkdirs();
		picture(new FileOutputStream(file), width, height, color, Bitmap.CompressFormat.PNG);
		return file;
	}

	/** Clicks the album button and acts for the gallery: it answers the media provider's Uri for file. */
	static IntentForResult pick(TalkingphotoActivity activity, PhoneMediaProvider media, File file)
	{
		// Scanning the same path twice gives the same Uri, and the activity can open it through
		// the content resolver because the provider knows the file.
		Uri picked = media.call("scan_file", file.getPath(), null).getParcelable(Intent.EXTRA_STREAM);
		activity.findViewById(R.id.button2).performClick();
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		return gallery;
	}
}
