/*
 * Handles the license result message: the progress dialog is always dismissed, then code 256
 * starts the download, 291 shows dialog 4 and any other code shows dialog 5. None of these run if
 * the activity is already finishing.
 */
package org.bririza.ETContactTool;

import android.os.Handler;
import android.os.Message;

// receives the result of the license check, closes the progress dialog and
// either goes on or shows the matching error dialog
class DialogResultHandler extends Handler {
	final ETContactToolActivity activity;

	DialogResultHandler(ETContactToolActivity app) {
		activity = app;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.progressDialog.dismiss();
		if(!activity.isFinishing()) {
			switch(msg.what) {
			case 256:
				activity.startDownload();
				break;
			case 291:
				activity.showDialog(4);
				break;
			default:
				activity.showDialog(5);
				break;
			}
		}
	}
}
