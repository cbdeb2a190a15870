/*
 * Debounces saves of the alarm level: scheduleSave posts a delayed message only when none is
 * pending, and later calls just push the due time back. lastSaveTime is shared under the handler's
 * lock; zero means no save is pending, and any other value is the uptime at which to write.
 */
package org.bririza.ETContactTool;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

// handler used to defer writing the current alarm level to the
// saved preferences (by 1 second) to throttle down the number of writes
// note several save requests may be made for each handleMessage()
// call received
class SaveSettingsHandler extends Handler {
	final ETContactToolActivity activity;
	private long lastSaveTime = 0;

	SaveSettingsHandler(ETContactToolActivity app) {
		activity = app;
	}

	// schedules a save to occur in 1 second
	public void scheduleSave() {
		// Uptime matches the clock Handler uses for delayed messages. Example: calls at 0 and 600
		// ms set the due time to 1000 and then 1600, but only one message is posted, for 1000 ms.
		final long now = SystemClock.uptimeMillis();
		final boolean alreadyQueued;
		final long handleTime;

		synchronized(this) {
			alreadyQueued = lastSaveTime > 0;
			handleTime = lastSaveTime = now + 1000;
		}

		if(!alreadyQueued)
			sendEmptyMessageDelayed(0, handleTime - now);
	}

	// gets called by the Handler implementation when a message to actually
	// do the save is deposited on our queue
	@Override
	public void handleMessage(Message msg) {
		// When the 1000 ms message arrives the due time 1600 has not been reached, so it re-posts
		// for 600 ms; at 1600 it clears the flag and writes. A message that arrives with nothing
		// pending does nothing.
		final long now = SystemClock.uptimeMillis();
		final long handleAt;

		synchronized(this) {
			handleAt = lastSaveTime;
			if(handleAt > 0 && now >= handleAt)
				lastSaveTime = 0;
		}

		if(handleAt > 0) {
			if(now >= handleAt) {
				// time to do the save - store the current alarm level to the saved preferences
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.activityContext);
				final SharedPreferences.Editor prefEdit = prefs.edit();
				prefEdit.putInt("instrMagAlarmLevel", activity.alarmLevel);
				// commit() writes synchronously on this handler's thread.
				prefEdit.commit();
			} else {
				// the save time was pushed back - wait until it is reached
				sendEmptyMessageDelayed(0, handleAt - now);
			}
		}
	}
}
