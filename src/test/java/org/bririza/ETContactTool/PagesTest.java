/*
 * Robolectric tests that launch the activity with the archive and sensor fixtures in place, then
 * drive it through the section bar, the Sections menu, page navigation, back presses and the page
 * script bridge. After each step they check the title, the selected section, the WebView data,
 * media player state, extracted cache files and started intents. start() gives every test a fresh
 * activity. The helpers read the title, the prev and next buttons, the WebView and its bridge
 * object, and raw archive entries, so that extracted files can be compared byte for byte.
 */
package org.bririza.ETContactTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

// Sections, content pages, the page script bridge and exit, with the archive present.
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	private File archive;
	private ETContactToolActivity activity;

	@Before
	public void start() throws Exception {
		// The archive has to exist before setupActivity; without it the activity opens the
		// download dialog instead, as StartTest checks.
		archive = Fixtures.archive(Fixtures.appFiles());
		Fixtures.addSensors();
		// Every media source reports a 1000 ms duration and no preparation delay, so players
		// prepare at once and isPlaying can be asserted straight after a click.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity = Robolectric.setupActivity(ETContactToolActivity.class);
	}

	private static void idle() {
		// Runs whatever is queued on the main looper, so that work posted by touches, dialog
		// clicks or bridge calls is done before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		return ((TextView)activity.findViewById(R.id.dispPageTitle)).getText().toString();
	}

	// the prev (0) or next (2) button beside the title
	private Button nav(int child) {
		// This relies on the title sharing its parent with the two buttons, with prev at index 0
		// and next at index 2.
		return (Button)((ViewGroup)activity.findViewById(R.id.dispPageTitle).getParent()).getChildAt(child);
	}

	private WebView webView() {
		return (WebView)((FrameLayout)activity.findViewById(R.id.dispWebView)).getChildAt(0);
	}

	private ContentPage bridge() {
		// The page's script reaches the activity under the name "androidactivity", and the object
		// registered there is a ContentPage.
		return (ContentPage)shadowOf(webView()).getJavascriptInterface("androidactivity");
	}

	private byte[] entry(String name) throws Exception {
		try (ZipFile zip = new ZipFile(archive)) {
			return zip.getInputStream(zip.getEntry(name)).readAllBytes();
		}
	}

	// a touch down at x on the bar
	private void touchBar(int x) {
		final ButtonBarView bar = activity.sectionBar;
		final long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN is sent, so the bar has to react on the down event alone. The y
		// coordinate is half a box high, which keeps the touch inside the row.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getEachBoxHeight() / 2, 0));
		idle();
	}

	@Test
	public void barButtonsShowTheirSections() {
		final ButtonBarView bar = activity.sectionBar;
		assertSame(bar.getParent(), ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
		final int w = bar.getEachBoxWidth();
		// The five boxes are centred, so the left margin is (width - 5w) / 2. For example, width
		// 1000 and w 180 give left 50. Guide (index 1) then spans 230 to 410, and the touch lands
		// at 50 + 360 - 12 = 398.
		final int left = (bar.getWidth() - 5 * w) / 2;
		// near the right edge of the Guide button, inside its padding
		touchBar(left + 2 * w - 12);
		assertEquals(1, bar.getSelectedIndex());
		assertEquals("Guide", title());
		// Changing section must not replace the root view: the bar's parent stays the first child
		// of the content view.
		assertSame(bar.getParent(), ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));

		// The middle of the fifth box, index 4, finishes the activity instead of showing a
		// section.
		touchBar(left + 4 * w + w / 2);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sectionsMenuPicksSection() {
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Sections", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists sectionNames in order, so item 2 is Sounds, the same index the bar
		// selects.
		assertArrayEquals(ETContactToolActivity.sectionNames, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(2);
		idle();
		assertEquals("Sounds", title());
		assertEquals(2, activity.sectionBar.getSelectedIndex());
	}

	@Test
	public void htmlPageJoinsHeaderPageAndFooter() throws Exception {
		activity.showSection(1);
		final StringBuilder expected = new StringBuilder();
		for (String asset : new String[] { "header.html", "Guide.html", "footer.html" })
			expected.append(new String(activity.getAssets().open(asset).readAllBytes(), "UTF-8"));
		final ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView()).getLastLoadDataWithBaseURL();
		assertEquals(expected.toString(), loaded.data);
		// The asset base URL lets relative links in the page resolve against the assets folder.
		assertEquals("file:///android_asset/Guide.html", loaded.baseUrl);
		// The bridge object is the same ContentPage instance that pagesByName holds for Guide.
		assertSame(activity.pagesByName.get("Guide"), bridge());
	}

	@Test
	public void audioPagesPlayAndLoopFromTheMarker() throws Exception {
		activity.showSection(2);
		final MediaPlayer sounds = activity.mediaPlayer;
		final Button control = (Button)((FrameLayout)activity.findViewById(R.id.dispPlayer)).getChildAt(0);
		assertSame(activity.playbackController, control);
		assertEquals("Play", control.getText().toString());
		control.performClick();
		assertTrue(sounds.isPlaying());
		assertEquals("Pause", control.getText().toString());
		control.performClick();
		assertFalse(sounds.isPlaying());
		assertEquals("Play", control.getText().toString());
		assertTrue("Sounds.html holds the marker", sounds.isLooping());
		// The sound is extracted to the cache directory, and its bytes must equal the archive
		// entry exactly.
		assertArrayEquals(entry("sounds.wav"), Files.readAllBytes(new File(activity.getCacheDir(), "sounds.wav").toPath()));

		activity.showSection(1);
		// Leaving the section puts the old player in END, meaning it was released. A fresh player
		// is therefore read from activity.mediaPlayer below.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds).getState());
		activity.nextPage(null);
		assertEquals("Readings", title());
		assertFalse(activity.mediaPlayer.isLooping());
		activity.showSection(2);
		// Looping comes back when the page is shown again, so the marker is reapplied on each
		// display and not only on the first.
		assertTrue("loops on a second display", activity.mediaPlayer.isLooping());
	}

	@Test
	public void videoPagePlaysTheExtractedFile() throws Exception {
		activity.showSection(3);
		assertEquals("Video", title());
		final VideoView video = activity.findViewById(R.id.videoviewer);
		final String path = shadowOf(video).getVideoPath();
		assertEquals(new File(activity.getCacheDir(), "video.mp4").getPath(), path);
		assertArrayEquals(entry("video.mp4"), Files.readAllBytes(new File(path).toPath()));
		assertTrue(video.isPlaying());
	}

	@Test
	public void prevAndNextMoveThroughTheSection() {
		activity.showSection(1);
		// A blank button text means there is no page that way: Guide is first, Readings in the
		// middle and Reference last.
		assertEquals(" >", nav(0).getText() + "" + nav(2).getText());
		nav(2).performClick();
		assertEquals("Readings", title());
		assertEquals("<>", nav(0).getText() + "" + nav(2).getText());
		nav(2).performClick();
		assertEquals("Reference", title());
		assertEquals("< ", nav(0).getText() + "" + nav(2).getText());
		nav(2).performClick();
		// Next on the last page leaves the title unchanged.
		assertEquals("Reference", title());
		nav(0).performClick();
		assertEquals("Readings", title());
	}

	@Test
	public void backGoesThroughThePagesSeenThenExits() {
		activity.showSection(1);
		activity.nextPage(null);
		activity.nextPage(null);
		// Back returns through the pages that were shown. Once the first page of the history is
		// reached, the next back press finishes the activity.
		activity.onBackPressed();
		assertEquals("Readings", title());
		activity.onBackPressed();
		assertEquals("Guide", title());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageScriptBridge() {
		activity.showSection(1);
		bridge().jsLoadAssetPage("Reference");
		idle();
		assertEquals("Reference", title());
		bridge().jsMainMenuPick("Video");
		idle();
		assertEquals("Video", title());
		activity.showSection(1);
		// Page names the activity does not know raise a RuntimeException from both bridge calls.
		assertThrows(RuntimeException.class, () -> bridge().jsLoadAssetPage("Nowhere"));
		assertThrows(RuntimeException.class, () -> bridge().jsMainMenuPick("Nowhere"));

		// a market URL that no app takes falls back to https
		shadowOf(activity.getApplication()).checkActivities(true);
		final Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://market.android.com/details?id=org.bririza.ETContactTool"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		bridge().jsLoadURLPage("market://details?id=org.bririza.ETContactTool");
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// settings shortcuts start only what something resolves
		bridge().jsStartDisplaySettings();
		// No ResolveInfo is registered for display settings, so nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Settings.ACTION_WIRELESS_SETTINGS), new ResolveInfo());
		bridge().jsStartWirelessSettings();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
