/*
 * Runs section and page requests on the thread of the handler's looper. Any code other than 0 or 1
 * throws, and for code 1 obj must be a ContentPage or the cast fails.
 */
package org.bririza.ETContactTool;

import android.os.Handler;
import android.os.Message;

// handler used to run section and page requests on the UI thread
//
// what == 0: show the section whose number is in arg1
// what == 1: activate the ContentPage held in obj
class MessageDispatchHandler extends Handler {
	final ETContactToolActivity activity;

	MessageDispatchHandler(ETContactToolActivity app) {
		activity = app;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			activity.showSection(msg.arg1);
			break;

		case 1:
			((ContentPage)(msg.obj)).activate();
			break;

		default:
			throw new RuntimeException();
		}
	}
}
