/*
 * Forwards the index chosen on a ButtonBarView straight to activity.showSection, which treats it
 * as a section number.
 */
package org.bririza.ETContactTool;

// listener for button bar selection
class SelectionListener implements ItemSelectedListener
{
	final ETContactToolActivity activity;
	SelectionListener(ETContactToolActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onItemSelected(ButtonBarView sender, int item)
	{
		activity.showSection(item);
	}
};
