/*
 * Checks the meter under Robolectric, from sensor events to the text, needle, gauge and alarm, and
 * how the alarm level is saved and restored. The @Before method puts an archive in the app folder,
 * so the activity opens straight on section 0, the meter. Tests feed sensor events through the
 * shadow SensorManager or call a CompassListener directly. They replace the needle and gauge with
 * subclasses that record the values they receive.
 */
package org.bririza.ETContactTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View.MeasureSpec;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

// The meter, from sensor events to text, needle, gauge and alarm, and the alarm level.
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
	@Before
	public void archive() throws Exception {
		// With media.zip present, onCreate opens it and shows section 0 instead of the download
		// offer.
		Fixtures.archive(Fixtures.appFiles());
	}

	private static void send(SensorManager sensors, int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
	}

	@Test
	public void fieldShowsAndAlarmFollowsLevel() {
		final SensorManager sensors = Fixtures.addSensors();
		final ETContactToolActivity activity = Robolectric.setupActivity(ETContactToolActivity.class);
		final float[] needle = new float[1], gauge = new float[1];
		// These replacements record the last rotation and field strength instead of drawing, and
		// the listener reaches them through these fields.
		activity.magnetView = new MagnetView(activity) {
			@Override public void setRot(float radians) { needle[0] = radians; }
		};
		activity.magnetGauge = new ScaleView(activity) {
			@Override public void setMag(float mag) { gauge[0] = mag; }
		};
		final SeekBar level = activity.findViewById(R.id.alarmSeekBar);
		level.setProgress(50);

		// device pointing east; each sample moves the running average a tenth of the way
		send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
		// The field measures 500 µT, so the first sample moves the average from 0 to 50. That
		// reaches the level of 50 and starts the alarm, and the heading of 090 turns the needle by
		// -π/2, so its red end points left.
		send(sensors, Sensor.TYPE_MAGNETIC_FIELD, -300, 0, -400);
		assertEquals(" 50\u00b5T @ 090\u00b0", activity.magText.getText().toString());
		assertEquals(-Math.PI / 2, needle[0], 1e-4);
		assertEquals(50, gauge[0], 1e-3);
		assertNotNull("alarm at the level", activity.alarmTone);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		level.setProgress(96);
		// The second sample moves the average from 50 to 95 (50 + 450 / 10), below the new level
		// of 96, so the alarm stops.
		send(sensors, Sensor.TYPE_MAGNETIC_FIELD, -300, 0, -400);
		assertEquals(" 95\u00b5T @ 090\u00b0", activity.magText.getText().toString());
		assertNull("no alarm below the level", activity.alarmTone);
	}

	@Test
	public void northShows360() {
		Fixtures.addSensors();
		final ETContactToolActivity activity = Robolectric.setupActivity(ETContactToolActivity.class);
		// This listener is its own instance, not registered, and fed by direct calls.
		final CompassListener compass = new CompassListener(activity);
		compass.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(Fixtures.sensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 9.81f }).build());
		compass.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(Fixtures.sensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0, 70, -20 }).build());
		assertEquals("  7\u00b5T @ 360\u00b0", activity.magText.getText().toString());
	}

	@Test
	public void gaugeDrawsEveryLabelOfAFractionalStep() {
		Fixtures.addSensors();
		final ScaleView gauge = Robolectric.setupActivity(ETContactToolActivity.class).magnetGauge;
		// float steps of 0.3 reach 4.5 in 16 labels, one more than 4.5 / 0.3 truncated gives
		gauge.setRange(0, 4.5f, 0.3f);
		// The test passes when measuring at 300 by 40 pixels and drawing into a bitmap both finish
		// without an exception.
		gauge.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
		gauge.draw(new Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void levelIsSavedOnceAfterTheLastChangeAndRestored() {
		Fixtures.addSensors();
		final ETContactToolActivity activity = Robolectric.setupActivity(ETContactToolActivity.class);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final int[] writes = new int[1];
		// Counts every write of a preference value.
		final SharedPreferences.OnSharedPreferenceChangeListener counter = (p, key) -> writes[0]++;
		prefs.registerOnSharedPreferenceChangeListener(counter);
		final SeekBar level = activity.findViewById(R.id.alarmSeekBar);
		final KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);

		level.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		level.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
		final int set = level.getProgress();
		// Two steps up from the stored default of 100 land above 100 and no higher than 115.
		assertTrue(set > 100 && set <= 115);
		// The label is green at this level; it turns red once the level passes 115.
		assertEquals(Color.GREEN, activity.muteLabel.getCurrentTextColor());
		// The presses are 600 ms apart, so the first press would have saved at 1000 ms. Finding
		// nothing 999 ms after the second press, at 1599 ms, shows that each change restarts the
		// one-second wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertFalse("not before a second has passed since the last change", prefs.contains("instrMagAlarmLevel"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(set, prefs.getInt("instrMagAlarmLevel", 0));
		// Five more seconds bring no second write.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, writes[0]);


		// A new activity reads the saved level back into alarmLevel and the seek bar.
		final ETContactToolActivity restarted = Robolectric.setupActivity(ETContactToolActivity.class);
		final SeekBar restored = restarted.findViewById(R.id.alarmSeekBar);
		assertEquals(set, restarted.alarmLevel);
		assertEquals(set, restored.getProgress());
		// Pressing right until the level passes 115 turns the label red.
		while (restored.getProgress() <= 115)
			restored.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
		assertEquals("alarm off above 115", Color.RED, restarted.muteLabel.getCurrentTextColor());
	}

	@Test
	public void warnsWithoutMagneticSensor() {
		// Without addSensors there is no magnetic sensor, so dialog 3 warns, and after OK the
		// meter layout is shown anyway.
		final ETContactToolActivity activity = Robolectric.setupActivity(ETContactToolActivity.class);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_sensor), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.magText));
	}
}
