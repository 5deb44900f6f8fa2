/*
 * Checks that IndicatorPlugin's show, update and hide act on one ProgressDialog that cannot be
 * cancelled. Each call takes effect only once the main looper is idled, so the dialog work is
 * posted there, not done inline.
 */
package jp.co.brimerex.mobilepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IndicatorPluginTest {
	@Test
	public void showUpdateAndHideTheSpinnerThatCannotBeCancelled() {
		Robolectric.buildActivity(MainActivity.class).setup();
		IndicatorPlugin.show("Searching");
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Searching", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());

		IndicatorPlugin.update("Connecting");
		shadowOf(Looper.getMainLooper()).idle();
		// The same dialog object carries the new message, so update changes the shown dialog
		// rather than making another.
		assertEquals("Connecting", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());

		IndicatorPlugin.hide();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
