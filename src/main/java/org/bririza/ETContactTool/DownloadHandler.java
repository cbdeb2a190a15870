/*
 * Delivers Downloader events on the Looper of the thread that constructed the Downloader, so
 * listener callbacks and view updates run there instead of on the download thread. Message codes
 * are 0 for a progress refresh, 1 for an error with its text in obj, 2 for complete and 3 for
 * paused. requestUpdate is called from the download thread. Each refresh clears updatePending
 * under the handler's lock, and then reads the downloader's counters directly.
 */
package org.bririza.ETContactTool;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

// progress handler class
class DownloadHandler extends Handler {
	private boolean updatePending = false;
	final Downloader downloader;
	DownloadHandler(Downloader downloader) {
		this.downloader = downloader;
	}
	/** Ask the handler to update. */
	public void requestUpdate() {
		boolean queueIt;
		synchronized (this) {
			queueIt = !this.updatePending;
			this.updatePending = true;
		}
		// Message 0 is queued only when no refresh was pending.
		if (queueIt) sendEmptyMessage(0);
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			synchronized (this) {
				this.updatePending = false;
			}
			// update progress bar
			long bytesDone = downloader.bytesDone;
			ProgressBar progbar = downloader.activity.findViewById(R.id.progbar);
			// ProgressBar takes int values, so the long byte counts are given in KiB to stay in
			// range past 2 GiB.
			progbar.setMax((int)(downloader.totalBytes >> 10));
			progbar.setProgress((int)(bytesDone >> 10));
			// update progress text ###/###
			TextView txtbytes = downloader.activity.findViewById(R.id.bytesdone);
			txtbytes.setText(
				downloader.numberFormat.format(bytesDone) + '/' + downloader.numberFormat.format(downloader.totalBytes));
			// update the expected time
			long delta = SystemClock.uptimeMillis() - downloader.startTime;
			// The rate uses only bytes received in this session. Example: 10000 ms for 2,000,000
			// bytes gives 0.005 ms/byte; 3,000,000 bytes left gives 15000 ms, which rounds up to
			// 15 s and shows "00:15". Minutes don't roll over into hours, so 3725 s shows "62:05".
			if (bytesDone > downloader.resumeOffset && delta > 0) {
				double msPerByte = (double)delta / (bytesDone - downloader.resumeOffset);
				long bytesToGo = downloader.totalBytes - bytesDone;
				long convertedBytes = (long)(bytesToGo * msPerByte);
				long seconds = (convertedBytes + 999) / 1000;
				String sSeconds = Long.toString(seconds % 60);
				if (sSeconds.length() < 2)
					sSeconds = "0" + sSeconds;
				String sMinutes = Long.toString(seconds / 60);
				if (sMinutes.length() < 2)
					sMinutes = "0" + sMinutes;
				TextView txtview = downloader.activity.findViewById(R.id.timetogo);
				txtview.setText(sMinutes + ':' + sSeconds);
			}
			break;
		case 1:
			downloader.listener.onError((String)msg.obj);
			break;
		case 2:
			downloader.listener.onComplete();
			break;
		case 3:
			downloader.listener.onPaused();
			break;
		default:
			// Any message code other than 0 to 3 throws.
			throw new RuntimeException();
		}
	}
}
