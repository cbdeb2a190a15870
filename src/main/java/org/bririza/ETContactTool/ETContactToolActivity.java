/*
 * The launcher activity that joins the parts: the meter with its sensors and alarm, the sections
 * and content pages with the button bar, and the licence check and download of the media archive.
 */
package org.bririza.ETContactTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

public class ETContactToolActivity extends Activity implements DownloadListener {
	/**
	 * The order matches the sections array built in onCreate, so an index from the bar or from
	 * dialog 1 picks the same entry in both; index 0 runs a RetryTask, not a page.
	 */
	static String[] sectionNames = { "Meter", "Guide", "Sounds", "Video", "Exit" };

	final Context activityContext = this;
	ActivityTask[] sections;
	final HashMap<CharSequence, ContentPage> pagesByName = new HashMap<CharSequence, ContentPage>();
	// every page in order of construction; a page's getResult() is its place here
	private final ArrayList<ContentPage> pages = new ArrayList<ContentPage>();
	// the pages seen since the last section was picked, the current one last
	private final ArrayList<ContentPage> history = new ArrayList<ContentPage>();
	ButtonBarView sectionBar;
	Typeface typeface = Typeface.DEFAULT_BOLD;
	MessageDispatchHandler navigationHandler;
	DialogResultHandler stateListener;
	SaveSettingsHandler settingsSaver;
	/**
	 * The alarm threshold set with the seek bar. It is read from the preference
	 * "instrMagAlarmLevel", with 100 when nothing is stored.
	 */
	int alarmLevel;
	ProgressDialog progressDialog;
	Downloader downloader;
	private LicenseChecker licenseChecker;

	// the instruments
	TextView magText, muteLabel;
	MagnetView magnetView;
	ScaleView magnetGauge;
	private SensorManager sensorManager;
	private CompassListener compassListener;
	ToneGenerator alarmTone;	// sounding while not null

	// the media archive and the current page's audio
	private ZipFile mediaZip;
	MediaPlayer mediaPlayer;
	AudioPlayerView playbackController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarmLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt("instrMagAlarmLevel", 100);
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		navigationHandler = new MessageDispatchHandler(this);
		stateListener = new DialogResultHandler(this);
		settingsSaver = new SaveSettingsHandler(this);

		// Pages get their index from addPage in build order: Guide 0, Readings 1, Reference 2,
		// Sounds 3, Video 4. Readings and Reference are given Guide as head, and prevPage and
		// nextPage step through these indices by one.
		final ContentPage guide = addPage("Guide", null);
		addPage("Readings", guide).audioFile = "tones.wav";
		addPage("Reference", guide);
		final ContentPage sounds = addPage("Sounds", null);
		sounds.audioFile = "sounds.wav";
		final ContentPage video = addPage("Video", null);
		video.videoFile = "video.mp4";
		// Entries line up with sectionNames, so showSection(n) runs the task named by
		// sectionNames[n].
		sections = new ActivityTask[] { new RetryTask(this), guide, sounds, video, new ExitTask(this) };

		sectionBar = new ButtonBarView(this, sectionNames, typeface);
		sectionBar.setOnItemSelectedListener(new SelectionListener(this));

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.checking_license));
		progressDialog.setCancelable(false);
		licenseChecker = new LicenseChecker(this, new StrictPolicy(), getString(R.string.license_key));

		// This runs last because it may call showSection(0), which needs sections and sectionBar,
		// and the later licence and download steps use progressDialog and licenseChecker.
		loadMediaFiles(true);
	}

	private ContentPage addPage(String title, ContentPage head) {
		// The index is the list size before the add, so it equals the page's position in pages.
		final ContentPage page = new ContentPage(this, pages.size(), title, head);
		pages.add(page);
		return page;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// compassListener is non-null only while the meter layout is up, since showInstruments
		// creates it and showLayout clears it. onPause unregisters it but keeps the reference, so
		// this can register it again.
		if (compassListener != null)
			listenToSensors();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (compassListener != null)
			sensorManager.unregisterListener(compassListener);
		// The alarm is stopped so it does not keep sounding while the activity is not in front.
		playAlarm(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null)
			mediaPlayer.release();
	}

	// ==============================================================
	// screens, sections and pages
	// ==============================================================

	// stops what the last screen ran, shows the layout and puts the button bar at its bottom
	void showLayout(int id) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (compassListener != null) {
			sensorManager.unregisterListener(compassListener);
			// Clearing it tells onResume and onPause that no meter is showing.
			compassListener = null;
		}
		playAlarm(false);

		setContentView(id);
		// A view can have only one parent, and addView throws if it already has one, so the bar is
		// taken out of the previous layout first.
		if (sectionBar.getParent() != null)
			((ViewGroup)sectionBar.getParent()).removeView(sectionBar);
		// The first child of the content frame is the root of the layout just set. The bar becomes
		// its last child, full width and as tall as its content.
		final ViewGroup root = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		root.addView(sectionBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	void showSection(int n) {
		sectionBar.setSelectedIndex(n);
		// Clearing the history means Back on the first page of a section finds fewer than two
		// entries and exits.
		history.clear();
		if (sections[n] instanceof ContentPage)
			((ContentPage)sections[n]).activate();
		else
			sections[n].run();
	}

	void pushHistory(ContentPage page) {
		history.add(page);
	}

	@Override
	public void onBackPressed() {
		final int n = history.size();
		// With history [Guide, Readings], Back drops Readings and runs Guide. With one entry or
		// none it runs an ExitTask.
		if (n >= 2) {
			history.remove(n - 1);
			history.get(n - 2).run();
		} else {
			new ExitTask(this).run();
		}
	}

	// android:onClick of the layouts' prev and next buttons
	public void prevPage(View v) {
		// The current page is the last history entry, so the history must not be empty here or
		// get(-1) throws.
		final ContentPage page = history.get(history.size() - 1);
		// Moves to the page built just before this one, at index getResult() - 1, unless this page
		// is page.first.
		if (page != page.first)
			pages.get(page.getResult() - 1).activate();
	}

	public void nextPage(View v) {
		final ContentPage page = history.get(history.size() - 1);
		// Likewise moves to index getResult() + 1, unless this page is page.first.last.
		if (page != page.first.last)
			pages.get(page.getResult() + 1).activate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only menu item, so selecting anything opens dialog 1, the list of sections.
		menu.add(R.string.sections);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		showDialog(1);
		return true;
	}

	void readAssetInto(StringBuilder builder, String name) {
		try (Reader reader = new InputStreamReader(getAssets().open(name), StandardCharsets.UTF_8)) {
			final char[] buffer = new char[4096];
			int n;
			// read returns -1 at the end of the asset, which ends the loop. The try block closes
			// the reader, and an IOException is rethrown unchecked.
			while ((n = reader.read(buffer)) > 0)
				builder.append(buffer, 0, n);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// writes the archive entry to the cache folder, once, and returns its path
	String extractMediaFile(String name) {
		// The cache file takes the entry's name, so a later call for the same name returns the
		// existing copy without reading the archive. mediaZip must already have been opened by
		// loadMediaFiles.
		final File file = new File(getCacheDir(), name);
		if (!file.exists()) {
			try (InputStream in = mediaZip.getInputStream(mediaZip.getEntry(name));
					OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return file.getPath();
	}

	MediaPlayer openMediaFile(String name) {
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(extractMediaFile(name));
			// prepare() runs synchronously, so the returned player can start at once. The caller
			// owns it and must release it, as showLayout and onDestroy do for mediaPlayer.
			player.prepare();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return player;
	}

	// ==============================================================
	// instruments
	// ==============================================================

	static String padNumber(char pad, int n) {
		// Pads on the left to three characters: padNumber(' ', 7) gives "  7" and padNumber('0',
		// 90) gives "090". Longer numbers are returned unchanged.
		final StringBuilder builder = new StringBuilder(Integer.toString(n));
		while (builder.length() < 3)
			builder.insert(0, pad);
		return builder.toString();
	}

	void setupInstruments() {
		// Without a magnetic sensor, dialog 3 warns first instead of opening the meter directly.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)
			showDialog(3);
		else
			showInstruments();
	}

	void showInstruments() {
		// showLayout first drops any earlier listener, player and alarm, and sets the layout that
		// the findViewById calls below search.
		showLayout(R.layout.instruments);
		magText = findViewById(R.id.magText);
		muteLabel = findViewById(R.id.muteLabel);
		final SeekBar seekBar = findViewById(R.id.alarmSeekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		seekBar.setProgress(alarmLevel);

		magnetView = new MagnetView(this);
		((FrameLayout)findViewById(R.id.needleFrame)).addView(magnetView);
		magnetGauge = new ScaleView(this);
		magnetGauge.setRange(0, 100, 20);
		magnetGauge.setMax(115);
		((FrameLayout)findViewById(R.id.gaugeFrame)).addView(magnetGauge);

		// This is the only place it is created, so a non-null value marks the meter as the current
		// screen for onResume, onPause and showLayout.
		compassListener = new CompassListener(this);
		listenToSensors();
	}

	private void listenToSensors() {
		// Unregistering first leaves exactly one registration per sensor, however often this runs.
		// The accelerometer and the magnetic sensor both feed the same listener at the UI rate.
		sensorManager.unregisterListener(compassListener);
		sensorManager.registerListener(compassListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(compassListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	void playAlarm(boolean on) {
		// The null checks make a repeated call with the same value do nothing, so at most one
		// ToneGenerator exists, and it is stopped and released before alarmTone is cleared.
		if (on && alarmTone == null) {
			alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			alarmTone.startTone(ToneGenerator.TONE_SUP_CONGESTION);
		} else if (!on && alarmTone != null) {
			alarmTone.stopTone();
			alarmTone.release();
			alarmTone = null;
		}
	}

	// ==============================================================
	// media archive, licence check and download
	// ==============================================================

	void loadMediaFiles(boolean ask) {
		final File file = new File(getExternalFilesDir(null), "media.zip");
		// When the archive exists, it is opened and section 0 is shown. When it is missing, ask
		// true (from onCreate) shows dialog 0 to offer the download, and ask false (from
		// onComplete) goes straight to the licence check.
		if (file.exists()) {
			try {
				mediaZip = new ZipFile(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			showSection(0);
		} else if (ask) {
			showDialog(0);
		} else {
			checkLicense();
		}
	}

	void checkLicense() {
		// The progress dialog cannot be cancelled; the answer arrives through
		// LicenseCheckCallback.
		progressDialog.show();
		licenseChecker.checkAccess(new LicenseCheckCallback(this));
	}

	void startDownload() {
		setContentView(R.layout.download);
		// The archive is written as media.zip in the external files folder, using the host, port
		// and path from string resources. This activity receives onComplete, onError and onPaused.
		downloader = new Downloader(this, getExternalFilesDir(null).getPath(), "media.zip",
				getString(R.string.download_host), Integer.parseInt(getString(R.string.download_port)),
				getString(R.string.download_path), this);
		downloader.start();
	}

	@Override
	public void onComplete() {
		// Reloading with ask false opens the new archive and shows section 0.
		loadMediaFiles(false);
	}

	@Override
	public void onError(String message) {
		// The downloader's message is shown as it is, with Retry and Exit buttons.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.retry, new DismissListener(this))
				.setNegativeButton(R.string.exit, new DismissAndFinishListener(this))
				.show();
	}

	@Override
	public void onPaused() {
		Toast.makeText(this, R.string.download_paused, Toast.LENGTH_LONG).show();
	}

	void openMarketPage() {
		// Opens this package's store page through a market: link, then closes the activity.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Dialog ids: 0 offers the download, 1 lists the sections, 3 warns of a missing magnetic
		// sensor, 4 asks to retry the licence check and 5 says the app is not licensed. Any other
		// id gives no dialog. The activity creates each dialog once and shows the same one again
		// on later calls.
		switch (id) {
		case 0:
			builder.setMessage(R.string.ask_download)
					.setPositiveButton(R.string.download, new ActionClickListener(this))
					.setNegativeButton(R.string.exit, new ExitClickListener(this))
					.setOnCancelListener(new ExitOnCancelListener(this));
			break;
		case 1:
			builder.setTitle(R.string.sections).setItems(sectionNames, new ItemSelectListener(this));
			break;
		case 3:
			builder.setMessage(R.string.no_sensor).setPositiveButton(R.string.ok, new OkClickListener(this));
			break;
		case 4:
			builder.setMessage(R.string.license_retry)
					.setPositiveButton(R.string.retry, new ActionClickListener(this))
					.setNegativeButton(R.string.exit, new ExitClickListener2(this))
					.setOnCancelListener(new ExitOnCancelListener(this));
			break;
		case 5:
			builder.setMessage(R.string.not_licensed)
					.setPositiveButton(R.string.buy, new FinishClickListener(this))
					.setNegativeButton(R.string.exit, new ExitClickListener2(this));
			break;
		default:
			return null;
		}
		return builder.create();
	}
}
