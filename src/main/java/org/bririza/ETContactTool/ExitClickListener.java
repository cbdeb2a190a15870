/*
 * Terminates the process with status −1 on any button click, without dismissing the dialog or
 * finishing the activity first.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// listen for action process exit button
class ExitClickListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	ExitClickListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		System.exit(-1);
	}
};
