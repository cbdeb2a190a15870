/*
 * Dismisses the dialog and then calls activity.loadMediaFiles with false; which button was pressed
 * makes no difference.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// dismisses the dialog and loads the media files
class DismissListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	DismissListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.loadMediaFiles(false);
	}
};
