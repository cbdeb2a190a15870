/*
 * Uses the index of the clicked dialog list item as a section number and passes it unchanged to
 * activity.showSection.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// listen for item select in a dialog
class ItemSelectListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	ItemSelectListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int item)
	{
		activity.showSection(item);
	}
};
