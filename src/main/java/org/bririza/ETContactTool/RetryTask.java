/*
 * Runs instrument setup on the activity again and reports result 1 instead of the base class's −1.
 */
package org.bririza.ETContactTool;

// task to set up the instruments
class RetryTask extends ActivityTask
{
	RetryTask(ETContactToolActivity activity) {
		super(activity);
	}
	@Override
	public int getResult()
	{
		return 1;
	}
	@Override
	public void run()
	{
		activity.setupInstruments();
	}
};
