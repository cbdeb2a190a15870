/*
 * Calls activity.openMarketPage whatever button id is passed; it does not call finish on the
 * activity itself.
 */
package org.bririza.ETContactTool;

import android.content.DialogInterface;

// listener that opens the market page
class FinishClickListener implements DialogInterface.OnClickListener
{
	final ETContactToolActivity activity;
	FinishClickListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		activity.openMarketPage();
	}
};
