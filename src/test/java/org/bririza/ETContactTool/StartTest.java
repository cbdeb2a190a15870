/*
 * Two launch tests. Without archive fixtures, the activity must show the ask_download dialog with
 * a Download button; the message and both button labels are printed. After the archive and sensors
 * are set up, it must show the meter's text view with section 0 selected on the bar.
 */
package org.bririza.ETContactTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The launcher asks to download the archive when it is missing, and shows the Meter when
// it is there. Run alone, it prints the first screen (README's start command).
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void asksToDownloadWithoutArchive() {
		final ETContactToolActivity activity = Robolectric.setupActivity(ETContactToolActivity.class);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.ask_download), shadowOf(dialog).getMessage().toString());
		final Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button exit = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Download", download.getText().toString());
		// Prints the dialog as text so a run of this test alone shows the first screen.
		System.out.println("First screen: dialog \"" + shadowOf(dialog).getMessage() + "\" ["
				+ download.getText() + "] [" + exit.getText() + "]");
	}

	@Test
	public void showsMeterWithArchive() throws Exception {
		// The archive and sensors must be in place before setupActivity, otherwise the download
		// dialog appears instead of the meter.
		Fixtures.archive(Fixtures.appFiles());
		Fixtures.addSensors();
		final ETContactToolActivity activity = Robolectric.setupActivity(ETContactToolActivity.class);
		assertNotNull(activity.findViewById(R.id.magText));
		assertEquals(0, activity.sectionBar.getSelectedIndex());
	}
}
