/*
 * Robolectric tests of the options menu and the back key. choose clicks a menu item, keeps the
 * newest AlertDialog's message, presses a button and idles the main looper before checking that
 * the dialog closed. The menu test expects three titled items, help and info to leave the activity
 * running, and exit to finish it only on the positive button; the back test expects a toast and no
 * finish on the first press.
 */
package com.galvetor.talkphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	private TalkingphotoActivity activity;

	@Before
	public void startApp() throws Exception
	{
		activity = Launcher.start();
	}

	/** Selects a menu item and answers the dialog it opens with one of its buttons. */
	private String choose(int item, int button)
	{
		assertTrue(shadowOf(activity).clickMenuItem(item));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(button).performClick();
		// The dismissal that follows a button click is posted to the main looper, so without
		// idling isShowing could still be true.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		return message;
	}

	@Test
	public void menuOpensHelpAndInfoAndAsksBeforeExit()
	{
		Menu menu = new RoboMenu(activity);
		// Calling onCreatePanelMenu with the options panel feature fills the RoboMenu through the
		// activity's own options menu code, with no real window needed.
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals(3, menu.size());
		for (int id : new int[] {R.id.help, R.id.info, R.id.exit})
			assertFalse(menu.findItem(id).getTitle().toString().isEmpty());

		assertTrue(choose(R.id.help, DialogInterface.BUTTON_POSITIVE).startsWith("本应用可以实现将声音嵌入图片中"));
		assertTrue(choose(R.id.info, DialogInterface.BUTTON_POSITIVE).startsWith("本应用为个人兴趣制作"));
		assertFalse(activity.isFinishing());

		assertEquals("你希望退出吗？", choose(R.id.exit, DialogInterface.BUTTON_NEGATIVE));
		assertFalse(activity.isFinishing());
		choose(R.id.exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstBackPressWarnsAndStays()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
