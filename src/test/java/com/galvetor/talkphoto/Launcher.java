package com.galvetor.talkphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a phone does: the launcher activity that the manifest names, with its storage mounted. */
final class Launcher
{
	private Launcher() {}

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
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
}
