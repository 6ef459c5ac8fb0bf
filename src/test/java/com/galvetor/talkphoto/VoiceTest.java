/*
 * Robolectric tests of hiding a voice in a picture and playing it back. record presses the talk
 * button, writes the fake recording to TalkingPhoto/tempRecord.amr while it is held, releases it,
 * then sleeps and idles the main looper up to 6000 times 5 ms, about 30 seconds, until the
 * progress dialog closes. Playback is checked through TalkingPhoto/temp.amr, which a click on the
 * picture is expected to fill with the extracted voice. tgpto2 is called directly to check the
 * payload layout.
 */
package com.galvetor.talkphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.galvetor.talkphoto.stubs.PhoneMediaProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest
{
	private PhoneMediaProvider media;
	private ActivityController<? extends Activity> controller;
	private TalkingphotoActivity activity;
	private File temp;

	@Before
	public void startApp() throws Exception
	{
		media = Robolectric.setupContentProvider(PhoneMediaProvider.class, "media");
		controller = Launcher.launch();
		activity = (TalkingphotoActivity) controller.get();
		temp = new File(Launcher.sdpath(), "TalkingPhoto/temp.amr");
		// MediaInfo(1000, 0) gives temp.amr a 1000 ms duration and no preparation delay, so
		// players on that path can run to completion under the looper.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static byte[] voice(int length)
	{
		byte[] voice = new byte[length];
		// Seeding Random with the length makes each size's bytes the same on every run.
		new Random(length).nextBytes(voice);
		return voice;
	}

	/** Holds the talk button while the test speaks for the microphone, releases it and waits for the work to end. */
	private void record(byte[] voice) throws Exception
	{
		ImageButton button = (ImageButton) activity.findViewById(R.id.imageButton1);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(R.drawable.shuohua2, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Written between press and release so the recording exists by the time the release starts
		// the work.
		Files.write(new File(Launcher.sdpath(), "TalkingPhoto/tempRecord.amr").toPath(), voice);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(R.drawable.shuohua1, shadowOf(button.getDrawable()).getCreatedFromResId());

		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 6000 && progress.isShowing(); i++)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	private File[] saved()
	{
		return new File(Launcher.sdpath(), "TalkingPhoto/myImage").listFiles();
	}

	private void clickPicture()
	{
		activity.findViewById(R.id.imageView1).performClick();
	}

	/** Records into the picture shown, opens the saved PNG from the gallery and plays it. */
	private void recordPickAndPlay(byte[] voice) throws Exception
	{
		record(voice);
		File[] saved = saved();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d{14}\\.png"));

		Launcher.pick(activity, media, saved[0]);
		clickPicture();
		// The bytes played back must equal those recorded, so the voice survives the trip through
		// the saved PNG and the gallery.
		assertArrayEquals(voice, Files.readAllBytes(temp.toPath()));
	}

	@Test
	public void voiceEndingPartWayThroughARowComesBackFromTheSavedPicture() throws Exception
	{
		recordPickAndPlay(voice(300));
	}

	@Test
	public void voiceFillingEveryRowOfThePictureComesBack() throws Exception
	{
		// 12 x 10 pixels hold 90 bytes: the 8 header bytes and 82 of voice.
		Launcher.pick(activity, media, Launcher.picture("DCIM/small.png", 12, 10, Color.GRAY));
		recordPickAndPlay(voice(82));
	}

	@Test
	public void tooSmallPictureOrTooLargeVoiceIsRefused() throws Exception
	{
		// By the ratio in the comment above, 12 by 2 pixels hold 18 bytes, short of the 8-byte
		// header plus 100 of voice.
		Launcher.pick(activity, media, Launcher.picture("DCIM/small.png", 12, 2, Color.GRAY));
		record(voice(100));
		assertEquals("你选的图片太小了哦~", ShadowToast.getTextOfLatestToast());

		Launcher.pick(activity, media, Launcher.picture("DCIM/large.png", 1024, 800, Color.GRAY));
		record(voice(600000));
		assertEquals("你教的声音太大了啦~", ShadowToast.getTextOfLatestToast());

		// Neither refusal may leave a file in myImage.
		assertEquals(0, saved().length);
	}

	@Test
	public void playStopsOnSecondClickAndEndsOnCompletion() throws Exception
	{
		// With nothing recorded yet, the test expects a toast instead of playback.
		clickPicture();
		assertEquals("什么嘛~它什么都不会说！", ShadowToast.getTextOfLatestToast());

		record(voice(100));
		clickPicture();
		assertTrue(temp.exists());
		// A second click while playing is expected to stop and delete temp.amr.
		clickPicture();
		assertFalse(temp.exists());

		clickPicture();
		assertTrue(temp.exists());
		// Two seconds passes the 1000 ms duration, so the completion toast appears and temp.amr is
		// deleted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("嗯嗯，讲完鸟~", ShadowToast.getTextOfLatestToast());
		assertFalse(temp.exists());
	}

	@Test
	public void pauseReleasesAPlayingPlayer() throws Exception
	{
		// A pause with no player yet must not fail.
		controller.pause().resume();

		record(voice(100));
		clickPicture();
		// The field is read by name, so renaming mMediaPlayer breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		controller.pause();
		// END is the state a released player reaches, not one that is only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void payloadHeaderIsMarkerThenBigEndianLength() throws Exception
	{
		File recording = new File(Launcher.sdpath(), "voice.amr");
		// 0x011170 is 70000 bytes, so the four length bytes read 00 01 11 70.
		byte[] voice = voice(0x011170);
		Files.write(recording.toPath(), voice);

		byte[] payload = activity.tgpto2(recording.getPath());

		// The first four bytes are a fixed marker; the length follows high byte first.
		assertArrayEquals(new byte[] {76, 121, 104, 108, 0, 0x01, 0x11, 0x70}, Arrays.copyOf(payload, 8));
		assertArrayEquals(voice, Arrays.copyOfRange(payload, 8, payload.length));
	}
}
