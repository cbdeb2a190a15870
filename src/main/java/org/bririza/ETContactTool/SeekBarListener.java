/*
 * Copies every seek bar position into activity.alarmLevel, but notifies settingsSaver only for
 * changes made by the user, not for setProgress calls from code.
 */
package org.bririza.ETContactTool;

import android.graphics.Color;
import android.widget.SeekBar;

// listener for seek bar change
class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final ETContactToolActivity activity;
	SeekBarListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
	{
		activity.alarmLevel = progress;
		if (fromUser) {
			activity.settingsSaver.scheduleSave();
		}
		// The label turns red above 115 and green at 115 or below.
		activity.muteLabel.setTextColor(progress > 115 ? Color.RED : Color.GREEN);
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekbar)
	{
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekbar)
	{
	}
};
