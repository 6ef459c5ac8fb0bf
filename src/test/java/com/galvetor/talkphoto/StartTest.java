/*
 * Robolectric tests of starting the app: the main screen's picture, buttons and folders, the guide
 * that only the first launch opens, and paging and closing a guide built from the intent the main
 * activity started.
 */
package com.galvetor.talkphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherShowsMainScreenAndMakesFolders() throws Exception
	{
		TalkingphotoActivity activity = Launcher.start();

		ImageButton picture = (ImageButton) activity.findViewById(R.id.imageView1);
		assertEquals(R.drawable.example, shadowOf(picture.getDrawable()).getCreatedFromResId());
		for (int id : new int[] {R.id.button1, R.id.button2, R.id.imageButton1})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertTrue(new File(Launcher.sdpath(), "TalkingPhoto").isDirectory());
		assertTrue(new File(Launcher.sdpath(), "TalkingPhoto/myImage").isDirectory());
	}

	@Test
	public void onlyTheFirstLaunchOpensTheGuide() throws Exception
	{
		// Robolectric clears app data between tests, so each test's first Launcher.start counts as
		// a first launch.
		Intent guide = shadowOf(Launcher.start()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), guide.getComponent().getClassName());

		// A second launch in the same test keeps the stored app state, and the test expects it to
		// start nothing.
		assertNull(shadowOf(Launcher.start()).getNextStartedActivity());
	}

	@Test
	public void guidePagesThroughThreePagesAndClosesFromTheLast() throws Exception
	{
		Intent guide = shadowOf(Launcher.start()).getNextStartedActivity();
		// The guide is built from the started intent, since Robolectric records started activities
		// without running them.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, guide).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vPager);
		View cursor = activity.findViewById(R.id.cursor);
		assertEquals(3, pager.getAdapter().getCount());

		float before = cursor.getTranslationX();
		pager.setCurrentItem(1);
		float middle = cursor.getTranslationX();
		pager.setCurrentItem(2);
		// Only the order is checked, so the step size, which comes from the screen width, may
		// change.
		assertTrue(middle > before);
		assertTrue(cursor.getTranslationX() > middle);

		// With the pager on the last page, that page is attached, so findViewById can reach its
		// image.
		View image = pager.findViewById(R.id.image);
		assertNotNull(image);
		image.performClick();
		assertTrue(activity.isFinishing());
	}
}
