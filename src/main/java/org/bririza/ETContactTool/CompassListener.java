/*
 * Smooths accelerometer and magnetometer readings with a running average and, once both are
 * present, turns them into a field strength and a compass heading. Each update writes the
 * activity's text line, needle rotation and gauge, then asks the activity to sound or silence the
 * alarm. Gravity stays available once it has been seen, but the magnetic flag is cleared after
 * each update, so the display refreshes only after a fresh magnetic sample.
 */
package org.bririza.ETContactTool;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// this class gets data from the magnetometer and the accelerometer, and converts them
// into azimuth and total magnetic field intensity values
class CompassListener implements SensorEventListener {

	// the enclosing application object
	final ETContactToolActivity activity;

	// magnetic and acceleration field values
	// these are sensor inputs, averaged over a short time period
	private float[] magneticField;
	/**
	 * Both arrays start at zero, so the averages climb toward the real readings over the first few
	 * dozen samples.
	 */
	private float[] gravity;

	// arrays used to convert our data into azimuth values
	//
	//	orientation[0]: azimuth, radians east of north
	//	orientation[1]: pitch (+ == pointing up)
	//	orientation[2]: roll
	private float[] orientation;
	private float[] rotationMatrix;

	// true if we've got both gravity and magnetic field data in our arrays
	private boolean hasGravity;
	private boolean hasMagnetic;

	CompassListener(ETContactToolActivity activity) {
		this.activity = activity;
		hasGravity = hasMagnetic = false;
		magneticField = new float[3];
		gravity = new float[3];
		orientation = new float[3];
		rotationMatrix = new float[9];
	}

	// method for the interface, but we don't care
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	public void onSensorChanged(SensorEvent ev) {
		final float[] values;

		switch(ev.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			values = ev.values;
			// Each sample adds a tenth of itself to nine tenths of the old value, e.g. old 40 and
			// sample 50 give 41.
			for (int i = 0; i < 3; i++)
				gravity[i] = (gravity[i] * 9f + values[i]) / 10f;
			hasGravity = true;
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			values = ev.values;
			// Each axis of the field gets the same one-tenth smoothing as gravity.
			for (int i = 0; i < 3; i++)
				magneticField[i] = (magneticField[i] * 9f + values[i]) / 10f;
			hasMagnetic = true;
			break;

		default:
			break;
		}

		// if we need to do an update...
		if(hasMagnetic && hasGravity) {
			// total magnitude of the magnetic field our device is sensing
			float magBx = magneticField[0];
			float magBy = magneticField[1];
			float magBz = magneticField[2];
			float fieldStrength = (float)Math.sqrt(magBx * magBx + magBy * magBy + magBz * magBz);

			// compute the orientation from gravity and the magnetic field
			SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField);
			SensorManager.getOrientation(rotationMatrix, orientation);
			// getOrientation gives the azimuth east of north; its negation is the angle passed to
			// the needle view.
			float theta = -orientation[0];

			// convert the azimuth to an integer number of degrees, and display it
			int ithetaDeg = (359 - (int)(theta * 180.0 / Math.PI)) % 360 + 1;
			// The heading falls in 1..360: an azimuth of 90 degrees (east) gives a theta of -90,
			// and (359 + 90) % 360 + 1 = 90, while due north shows 360 rather than 0.
			activity.magText.setText(ETContactToolActivity.padNumber(' ', (int)fieldStrength) + "\u00b5T @ " +
					ETContactToolActivity.padNumber('0', ithetaDeg) + "\u00b0");

			// update the magnetic graphics
			activity.magnetView.setRot(theta);
			activity.magnetGauge.setMag(fieldStrength);

			// sound alarm if necessary
			if (fieldStrength > 115f)
				fieldStrength = 115f;
			// The field is capped at 115 before this comparison, so an alarm level above 115 never
			// triggers; the display above already used the uncapped value.
			activity.playAlarm(fieldStrength >= activity.alarmLevel);

			// reset the flag
			hasMagnetic = false;
		}
	}

}
