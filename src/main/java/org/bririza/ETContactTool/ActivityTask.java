/*
 * Base for actions run against the activity. Subclasses implement run, and getResult returns −1
 * unless overridden, as RetryTask does with 1.
 */
package org.bririza.ETContactTool;

// class for Activity Tasks
abstract class ActivityTask
{
	final ETContactToolActivity activity;
	ActivityTask(ETContactToolActivity activity) {
		this.activity = activity;
	}
	public abstract void run();
	public int getResult() {
		return -1;
	}
}
