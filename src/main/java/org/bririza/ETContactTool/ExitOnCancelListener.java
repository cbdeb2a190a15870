/*
 * Ends the whole process with exit status −1 when the dialog it is attached to is cancelled, such
 * as by the back button.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// exits the program when the dialog is cancelled
class ExitOnCancelListener implements DialogInterface.OnCancelListener
{
	final ETContactToolActivity activity;
	ExitOnCancelListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCancel(DialogInterface dialog)
	{
		System.exit(-1);
	}
};
