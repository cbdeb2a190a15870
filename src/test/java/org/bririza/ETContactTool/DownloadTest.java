/*
 * Drives the licence answers and the media download end to end under Robolectric. Each test starts
 * from an activity with no archive, so the download offer is showing, and from a random archive
 * written by Fixtures whose bytes the download must reproduce. Licence answers go to the
 * activity's stateListener as Policy codes, and a MediaServer or a one-shot socket answers on the
 * configured port. finish() waits for the Downloader thread and then runs the main looper, after
 * which the file, its .tmp and .cip companions, and the dialogs and texts shown are checked.
 */
package org.bririza.ETContactTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The licence check, and behind it the download from the media-server stand-in.
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	private ETContactToolActivity activity;
	private byte[] plain;
	private File target;
	private MediaServer server;

	@Before
	public void start() throws Exception {
		// plain holds the bytes that media.zip must contain after a download.
		plain = Files.readAllBytes(Fixtures.archive(serverFolder.getRoot()).toPath());
		target = new File(Fixtures.appFiles(), "media.zip");
		// No media.zip exists in the app folder, so onCreate shows dialog 0, the download offer.
		activity = Robolectric.setupActivity(ETContactToolActivity.class);
	}

	@After
	public void stop() throws IOException {
		// This closes only a MediaServer kept in the field; the threads from answerOnce close
		// their own sockets.
		if (server != null)
			server.close();
	}

	private int port() {
		return Integer.parseInt(activity.getString(R.string.download_port));
	}

	private void serve(File folder) throws IOException {
		server = new MediaServer(folder, activity.getString(R.string.download_path), port());
		server.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void finish(ETContactToolActivity activity) throws InterruptedException {
		// Waits up to 20 seconds for the download thread, then runs whatever is queued on the main
		// looper, where the listener's results show.
		activity.downloader.join(20000);
		idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void refusedLicenceOffersTheMarket() {
		// Accepting dialog 0 starts the licence check. Here it answers not licensed, so the
		// progress dialog has been shown and hidden and dialog 5 appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));
		assertFalse(activity.progressDialog.isShowing());
		assertEquals(activity.getString(R.string.not_licensed), message());
		// The Buy button opens the store page for this package and finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=org.bririza.ETContactTool"),
				shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryAnswerAsksAgain() {
		// A RETRY answer shows dialog 4. Its Retry button runs the check again, which shows the
		// progress dialog and ends in dialog 5.
		activity.stateListener.sendEmptyMessage(Policy.RETRY);
		idle();
		assertEquals(activity.getString(R.string.license_retry), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));
		assertEquals(activity.getString(R.string.not_licensed), message());
	}

	@Test
	public void downloadDecryptsIntoTheArchiveAndOpensIt() throws Exception {
		serve(serverFolder.getRoot());
		// LICENSED starts the download at once. Afterwards the .tmp and .cip files are gone, the
		// byte count reads total/total, and onComplete has opened the archive.
		activity.stateListener.sendEmptyMessage(Policy.LICENSED);
		idle();
		finish(activity);
		assertArrayEquals(plain, Files.readAllBytes(target.toPath()));
		assertFalse(new File(target.getPath() + ".tmp").exists());
		assertFalse(new File(target.getPath() + ".cip").exists());
		final String total = activity.downloader.numberFormat.format(plain.length);
		assertEquals(total + "/" + total, text(R.id.bytesdone));
		assertEquals("archive opened, section 0 shown", 0, activity.sectionBar.getSelectedIndex());
	}

	@Test
	public void progressShowsBytesAndTimeToGoWithOneRefreshPending() {
		activity.setContentView(R.layout.download);
		// This downloader is never started, so its folder, host and port do not matter; its
		// counters are set by hand below.
		final Downloader downloader = new Downloader(activity, "unused", "media.zip", "localhost", 1, "/", activity);
		final int[] refreshes = new int[1];
		final DownloadHandler handler = new DownloadHandler(downloader) {
			@Override public void handleMessage(Message msg) {
				refreshes[0]++;
				super.handleMessage(msg);
			}
		};
		downloader.startTime = SystemClock.uptimeMillis();
		downloader.resumeOffset = 1000000;
		downloader.bytesDone = 3000000;
		downloader.totalBytes = 6000000;
		// Ten seconds after startTime, 2,000,000 bytes have arrived in this session (3,000,000
		// done minus the 1,000,000 resumed). That is 200,000 bytes a second, so the 3,000,000
		// bytes left take 15 seconds, shown as "00:15".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Three requests made before the looper runs give one refresh; a request made after that
		// refresh gives a second one.
		handler.requestUpdate();
		handler.requestUpdate();
		handler.requestUpdate();
		idle();
		assertEquals(1, refreshes[0]);
		assertEquals("3,000,000/6,000,000", text(R.id.bytesdone));
		assertEquals("00:15", text(R.id.timetogo));
		handler.requestUpdate();
		idle();
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void cancelledDownloadResumesWithARangeRequest() throws Exception {
		// the server answers only once the download has been cancelled
		server = new MediaServer(serverFolder.getRoot(), activity.getString(R.string.download_path), port());
		// The download starts before the server listens. Back with an empty history exits, which
		// pauses the download and finishes the activity.
		activity.startDownload();
		activity.onBackPressed();
		server.start();
		finish(activity);
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.download_paused), ShadowToast.getTextOfLatestToast());
		// The paused download leaves part of the archive in .tmp, the cipher state in .cip, and no
		// media.zip.
		final long saved = new File(target.getPath() + ".tmp").length();
		assertTrue(saved > 0 && saved < plain.length);
		assertTrue(new File(target.getPath() + ".cip").exists());
		assertFalse(target.exists());

		// A new activity resumes from the saved length and still ends with the full archive.
		final ETContactToolActivity restarted = Robolectric.setupActivity(ETContactToolActivity.class);
		restarted.startDownload();
		finish(restarted);
		assertEquals(saved, restarted.downloader.resumeOffset);
		assertArrayEquals(plain, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void errorShowsItsMessageAndKeepsNoFile() throws Exception {
		// An empty folder has no file at the download path, so the server answers 404. Retry on
		// the error dialog goes back to the licence check, which ends in dialog 5.
		serve(serverFolder.newFolder());
		activity.startDownload();
		finish(activity);
		assertTrue(message(), message().contains("404"));
		assertFalse(target.exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Retry checks the licence again", activity.getString(R.string.not_licensed), message());
	}

	// answers the next request on the download port with these headers and closes
	private Thread answerOnce(String headers) throws IOException {
		// The socket listens on the loopback address with a backlog of 1, on download_port, so the
		// Downloader connects to it.
		final ServerSocket socket = new ServerSocket(port(), 1, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(() -> {
			try (ServerSocket s = socket; Socket client = s.accept()) {
				final InputStream in = client.getInputStream();
				// the request ends with an empty line
				for (int c, newlines = 0; newlines < 2 && (c = in.read()) >= 0; )
					newlines = c == '\n' ? newlines + 1 : c == '\r' ? newlines : 0;
				// The extra "\r\n" ends the header block, and the socket closes with no body sent.
				client.getOutputStream().write((headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void partialAnswerThatDoesNotFitIsRefused() throws Exception {
		// Each row is a 206 answer that the download must refuse, paired with text its error
		// message must contain. The first has a length of 100 for a 200-byte file requested from
		// 0. The second has a range ending at 49 while the length says 100. The third has a range
		// starting at 50 when the request began at 0.
		final String[][] answers = {
			{ "Content-Length: 100\r\nContent-Range: bytes 0-99/200\r\n", "contentLength 100" },
			{ "Content-Length: 100\r\nContent-Range: bytes 0-49/100\r\n", "rangeEnd 49" },
			{ "Content-Length: 50\r\nContent-Range: bytes 50-99/100\r\n", "offset 50 is .gt. requested 0" } };
		for (String[] answer : answers) {
			// This local variable shadows the field, so stop() does not close it. join() waits
			// until the thread has closed its socket, which frees the port for the next case.
			final Thread server = answerOnce("HTTP/1.1 206 Partial Content\r\n" + answer[0]);
			activity.startDownload();
			finish(activity);
			server.join();
			assertTrue(message(), message().contains(answer[1]));
			assertFalse(target.exists());
		}
	}

	@Test
	public void cipherStateAheadOfTheDataIsDropped() throws Exception {
		serve(serverFolder.getRoot());
		// .tmp holds the first 5000 archive bytes, while the .cip file, a long followed by a
		// serialized Cipherer, claims position 9000, ahead of the data.
		Files.write(new File(target.getPath() + ".tmp").toPath(), Arrays.copyOf(plain, 5000));
		try (ObjectOutputStream cip = new ObjectOutputStream(new FileOutputStream(target.getPath() + ".cip"))) {
			cip.writeLong(9000);
			cip.writeObject(new Cipherer(new KeySource(), 9000));
		}
		activity.startDownload();
		finish(activity);
		// The downloader drops that state and resumes at 5000, the length of the data it has, and
		// the result still matches.
		assertEquals(5000, activity.downloader.resumeOffset);
		assertArrayEquals(plain, Files.readAllBytes(target.toPath()));
	}
}
