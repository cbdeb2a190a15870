/*
 * Dismisses the dialog before finishing the activity, so the dialog is closed while its activity
 * is still running.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// dismisses the dialog and finishes the activity
class DismissAndFinishListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	DismissAndFinishListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.finish();
	}
};
