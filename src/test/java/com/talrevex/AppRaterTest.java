/*
 * Drives AppRater through Robolectric's main looper and clock. Days pass by running the looper's
 * clock forward. A launch counts only when a new dialog is showing. The button tests read
 * launch_count from the apprater preferences and the next started activity.
 */
package com.talrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import com.talrevex.utils.AppRater;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppRaterTest extends GameTest
{
	private static final String LINK = "market://details?id=com.talrevex";

	/** Counts one more launch, and gives the dialog if that launch showed one. */
	private Dialog launch()
	{
		Dialog before = ShadowDialog.getLatestDialog();
		AppRater.getInstance().appLaunched(LINK);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is compared with the one held before the call, so a dialog left over
		// from an earlier launch is not reported a second time.
		return dialog != before && dialog.isShowing() ? dialog : null;
	}

	private static void click(Dialog dialog, String label)
	{
		// The buttons are the children of the content view's first child, matched by their text.
		// The assertFalse after the loop checks that the chosen button dismissed the dialog.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (label.equals(((android.widget.TextView) buttons.getChildAt(i)).getText().toString()))
				buttons.getChildAt(i).performClick();
		assertFalse(dialog.isShowing());
	}

	private void daysPass(int days)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(days));
	}

	private String opened()
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void theDialogShowsOnTheThirdLaunchThreeDaysAfterTheFirst()
	{
		// the start was the first launch
		assertNull(launch());
		daysPass(3);
		assertTrue(launch().isShowing());
	}

	@Test
	public void theDialogButtonsDoWhatTheySay()
	{
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		daysPass(3);
		launch();
		click(launch(), "Remind me later");
		// Remind me later sets launch_count back to 0, which keeps the dialog hidden for the next
		// three launches.
		assertEquals(0, prefs.getLong("launch_count", -1));
		assertNull(launch());
		assertNull(launch());
		assertNull(launch());

		daysPass(3);
		click(launch(), "Rate Game");
		// Rate Game does not stop the prompts: the very next launch shows the dialog again.
		assertEquals(Intent.ACTION_VIEW + " " + LINK, opened());

		click(launch(), "No, thanks");
		assertNull(launch());
		// The count is 5 because of these launches: 3 after the reset, 1 for Rate, and 1 for No
		// thanks. The launch after No thanks shows nothing and does not raise the count to 6.
		assertEquals(5, prefs.getLong("launch_count", -1));

		AppRater.getInstance().rateNow();
		assertEquals(Intent.ACTION_VIEW + " " + LINK, opened());
	}

	@Test
	public void rateWithNoAppForTheLinkClosesTheDialog()
	{
		// With checkActivities on, starting an activity that nothing resolves throws. The dialog
		// still closes, and the next launch shows it again.
		shadowOf(activity.getApplication()).checkActivities(true);
		daysPass(3);
		launch();
		click(launch(), "Rate Game");
		assertNotNull(launch());
	}
}
