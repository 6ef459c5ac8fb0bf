/*
 * Robolectric tests of getting a picture into the main image button. takePhoto clicks the camera
 * button, checks the capture intent, writes a solid JPEG through the content resolver to the
 * EXTRA_OUTPUT Uri and delivers the chosen result code. The gallery test goes through
 * Launcher.pick and the media provider registered in startApp. Every check reads the shown
 * drawable's bitmap for size and colour.
 */
package com.galvetor.talkphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageButton;

import com.galvetor.talkphoto.stubs.PhoneMediaProvider;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PictureTest
{
	private PhoneMediaProvider media;
	private TalkingphotoActivity activity;

	@Before
	public void startApp() throws Exception
	{
		// Registered under the authority media before the app starts, so the Uris that pick hands
		// back resolve through the content resolver.
		media = Robolectric.setupContentProvider(PhoneMediaProvider.class, "media");
		activity = Launcher.start();
	}

	private Drawable shown()
	{
		return ((ImageButton) activity.findViewById(R.id.imageView1)).getDrawable();
	}

	/** Clicks the camera button and acts for the camera app: writes a JPEG at EXTRA_OUTPUT and answers. */
	private void takePhoto(int width, int height, int color, int result) throws Exception
	{
		activity.findViewById(R.id.button1).performClick();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The request codes asserted here and in galleryPickIsShown, 1 for the camera and 4 for
		// the gallery, are pinned by these tests.
		assertEquals(1, camera.requestCode);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Launcher.picture(activity.getContentResolver().openOutputStream(output), width, height, color, Bitmap.CompressFormat.JPEG);
		shadowOf(activity).receiveResult(camera.intent, result, null);
	}

	@Test
	public void photoIsShownAndItsFileDeleted() throws Exception
	{
		int color = Color.rgb(200, 40, 40);
		takePhoto(40, 30, color, Activity.RESULT_OK);

		Bitmap bitmap = ((BitmapDrawable) shown()).getBitmap();
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		int pixel = bitmap.getPixel(20, 15);
		// JPEG is lossy, so each channel only has to land within 7 of the colour written.
		assertTrue(Math.abs(Color.red(pixel) - 200) < 8 && Math.abs(Color.green(pixel) - 40) < 8 && Math.abs(Color.blue(pixel) - 40) < 8);
		// The test expects the camera's file TalkingPhoto/temp.jpg to be gone once the photo is
		// shown.
		assertFalse(new File(Launcher.sdpath(), "TalkingPhoto/temp.jpg").exists());
	}

	@Test
	public void photoOver2048IsHalved() throws Exception
	{
		// A width of 2100 is over 2048, so the test expects both sides halved: 1050 by 10.
		takePhoto(2100, 20, Color.BLUE, Activity.RESULT_OK);

		Bitmap bitmap = ((BitmapDrawable) shown()).getBitmap();
		assertEquals(1050, bitmap.getWidth());
		assertEquals(10, bitmap.getHeight());
	}

	@Test
	public void cancelledCameraLeavesThePicture() throws Exception
	{
		Drawable before = shown();
		takePhoto(40, 30, Color.GREEN, Activity.RESULT_CANCELED);

		// assertSame proves the drawable object itself was never replaced.
		assertSame(before, shown());
	}

	@Test
	public void galleryPickIsShown() throws Exception
	{
		IntentForResult gallery = Launcher.pick(activity, media, Launcher.picture("DCIM/pick.png", 64, 48, Color.YELLOW));

		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		assertEquals(4, gallery.requestCode);
		Bitmap bitmap = ((BitmapDrawable) shown()).getBitmap();
		assertEquals(64, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());
		// PNG is lossless, so the pixel must match exactly.
		assertEquals(Color.YELLOW, bitmap.getPixel(10, 10));
	}
}
