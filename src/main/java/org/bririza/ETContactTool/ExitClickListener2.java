/*
 * Terminates the process with status −1 on any button click, the same behaviour as
 * ExitClickListener.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// listen for action process exit button
class ExitClickListener2 implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	ExitClickListener2(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		System.exit(-1);
	}
};
