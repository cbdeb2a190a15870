/*
 * Sets the download's cancel flag, so the download saves its resume state after its next buffer,
 * and then finishes the activity.
 */
package org.bririza.ETContactTool;

// task to cancel the download and finish the activity
class ExitTask extends ActivityTask
{
	ExitTask(ETContactToolActivity activity) {
		super(activity);
	}
	@Override
	public void run()
	{
		if (activity.downloader != null) {
			activity.downloader.cancel();
		}
		activity.finish();
	}
};
