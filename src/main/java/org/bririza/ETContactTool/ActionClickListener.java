/*
 * Starts the activity's license check on a click; the button id is ignored.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// listener for action process
class ActionClickListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	ActionClickListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		activity.checkLicense();
	}
};
