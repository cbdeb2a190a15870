/*
 * Sets up what the tests start from: a media.zip of fixed random content, and the magnetic and
 * acceleration sensors that Robolectric's SensorManager then reports.
 */
package org.bririza.ETContactTool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

// What the tests start from: a small media archive and the phone's sensors.
class Fixtures {
	static final String[] MEDIA = { "tones.wav", "sounds.wav", "video.mp4" };

	// writes a media.zip of random, incompressible entries into dir
	static File archive(File dir) throws IOException {
		final File file = new File(dir, "media.zip");
		// Seed 7 gives the same bytes on every run, and random data does not compress, so the
		// archive stays about 60,000 bytes.
		final Random random = new Random(7);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : MEDIA) {
				final byte[] data = new byte[20000];
				random.nextBytes(data);
				zip.putNextEntry(new ZipEntry(name));
				zip.write(data);
			}
		}
		return file;
	}

	static File appFiles() {
		// This is the folder where the activity looks for media.zip and where the download writes
		// it.
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	static SensorManager addSensors() {
		final SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// This must run before the activity is set up; without a magnetic sensor, the activity
		// shows dialog 3 instead of the meter.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	static Sensor sensor(int type) {
		// Returns null when addSensors has added no sensor of that type.
		return ((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.getDefaultSensor(type);
	}
}
