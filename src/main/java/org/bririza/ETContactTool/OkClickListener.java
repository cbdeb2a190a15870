/*
 * Calls activity.showInstruments on a click; the which argument is ignored, so any dialog button
 * wired to it does the same.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// listener for dialog OK button
class OkClickListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	OkClickListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.showInstruments();
	}
};
