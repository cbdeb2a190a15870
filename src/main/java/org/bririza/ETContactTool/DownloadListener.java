package org.bririza.ETContactTool;

/**
 * Interface to listen to events from Downloader
 * which runs in a separate thread.
 *
 */
public interface DownloadListener {
	/**
	 * Called when download completes successfully.
	 */
	void onComplete();
	/**
	 * Called when download throws exception.
	 * @param message error message text
	 */
	void onError(String message);
	/**
	 * Called when download is paused.
	 */
	void onPaused();
}
