/*
 * Downloads an encrypted file over a raw socket with a hand-built HTTP GET on its own thread. Each
 * received buffer is decrypted by a Cipherer and written into basePath.tmp. Every five seconds,
 * and on cancel, the byte count and the serialized Cipherer are saved to basePath.cip, so a later
 * run can resume with a Range request. The UI hears about progress, pause, completion and errors
 * only through DownloadHandler, which reads bytesDone, totalBytes, startTime and resumeOffset from
 * this object. Callers construct it, call start(), and may call cancel() from another thread.
 */
package org.bririza.ETContactTool;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.text.NumberFormat;

/**
 * This class handles downloading the encrypted data file in a separate thread
 * from the java application thread.
 *
 * The download operates as follows:
 *	the file is requested from the server with HTTP and each buffer is decrypted
 *	as it is read and written to filename.tmp
 *	every few seconds, and when cancelled, the number of bytes written and the
 *	cipherer state are saved to filename.cip, so a broken download can resume
 *	with an HTTP byte range request where it left off.
 *	If the cipherer state cannot be restored, a new cipherer is started at the
 *	offset the server answers with.
 *	When the download is complete, the .cip file is deleted and the .tmp file
 *	is renamed to the final file name.
 */
public class Downloader extends Thread {
	// the handler posts to the main thread to do the actual change
	private DownloadHandler handler = new DownloadHandler(this);
	/**
	 * Volatile so a cancel() from another thread is seen by the download loop without locking; the
	 * loop checks it once per buffer.
	 */
	private volatile boolean cancelled;
	Activity activity;
	DownloadListener listener;
	private String directory;	// directory to save file
	private String fileName;	// full name of file
	private String host;	// server host name
	private int port; // server port
	private String path; // URL path, no extension or file name
	private String basePath;	// full path of the file
	/**
	 * An absolute offset in the decrypted file that includes any resumed part. DownloadHandler
	 * reads it from another thread without synchronization.
	 */
	long bytesDone;		// number of bytes received
	long totalBytes;	// file length
	long startTime;
	NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * The offset this session started at. DownloadHandler subtracts it so the time estimate counts
	 * only bytes received in this session.
	 */
	long resumeOffset; // to remember the resume offset for computing time remaining

	/** Create a new download thread */
	public Downloader(Activity activity, String directory, String fileName, 
				String host, int port, String path, DownloadListener listener) {
		this.activity = activity;
		this.directory = directory;
		this.fileName = fileName;
		this.host = host;
		this.port = port;
		this.path = path;
		this.listener = listener;
		// The .tmp and .cip suffixes are appended to this path; the finished file takes the bare
		// path.
		this.basePath = directory + "/" + fileName;
	}
	
	/**
	 * Reads one line from the socket, dropping control characters.
	 * @return the line, empty at end of headers or end of stream.
	 */
	private static String readLine(InputStream stream) throws IOException {
		// CR is below space, so a "\r\n" ending leaves a clean line. At end of stream the text
		// collected so far is returned, so an empty string also ends header parsing.
		StringBuilder builder = new StringBuilder();
		for (;;) {
			int ich = stream.read();
			if (ich < 0 || ich == '\n')
				break;
			if (ich >= ' ')
				builder.append((char) ich);
		}
		return builder.toString();
	}
	// parse response from server
	private static ResponseInfo readResponse(InputStream stream) throws IOException {
		ResponseInfo result = new ResponseInfo();
		for (;;) {
			String line = readLine(stream);
			if (line == null || line.equals("")) break;
			String lowerLine = line.toLowerCase();
			// Only HTTP/1.1 status lines are parsed. For example, "http/1.1 206 partial content"
			// becomes " 206 partial content" after substring(8), then "206". Any other status line
			// leaves statusCode at 0, and the check below throws.
			if (lowerLine.startsWith("http/1.1")) {
				result.statusLine = lowerLine;
				String status = lowerLine.substring(8).trim();
				int chSpace = status.indexOf(' ');
				if (chSpace >= 0) status = status.substring(0, chSpace);
				result.statusCode = Integer.parseInt(status);
			}
			if (lowerLine.startsWith("content-length:")) {
				result.contentLength = Long.parseLong(lowerLine.substring(15).trim());
			}
			if (lowerLine.startsWith("content-range:")) {
				String range = lowerLine.substring(14).trim();
				if (range.startsWith("bytes ")) {
					range = range.substring(6).trim();
					int dash = range.indexOf('-');
					int slash = range.indexOf('/');
					if (dash > 0 && slash > dash) {
						result.rangeStart = Long.parseLong(
							range.substring(0, dash));
						result.rangeEnd = Long.parseLong(
							range.substring(dash + 1, slash));
						result.rangeTotal = Long.parseLong(
							range.substring(slash + 1));
					}
				}
			}
		}
		// Only a full body (200) or a partial body (206) is accepted. Redirects and error statuses
		// throw, and run reports them to the listener.
		if (result.statusCode != 200 && result.statusCode != 206) {
			throw new IOException("http response was " + result.statusLine);
		}
		return result;
	}
	// send the request
	private void sendRequest(Socket socket, String cmd, long from) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(
			socket.getOutputStream()));
		// The server name is fileName plus ".enc", while the local files use fileName alone.
		writer.println(cmd + " " + path + '/' + fileName + ".enc HTTP/1.1");
		writer.println("Host: " + host);
		writer.println("Accept: */*");
		writer.println("User-agent: java");
		// An offset of 0 sends no Range header, so the server returns the whole file with 200.
		if (from > 0) {
			writer.println("Range: bytes=" + from + "-");
		}
		// An HTTP/1.1 server keeps the connection open after the body unless asked to close it,
		// and run reads the body until the server closes.
		writer.println("Connection: close");
		// The blank line ends the request headers. The flush is required because PrintWriter
		// buffers its output, so without it nothing would reach the socket.
		writer.println("");
		writer.flush();
	}
	/** Cancel the download in progress. */
	public void cancel() {
		cancelled = true;
	}
	/**
	 * Downloads and decrypts the file into the .tmp file, saving the cipherer
	 * state to the .cip file, and renames the .tmp file when complete.
	 */
	@Override
	public void run() {
		Socket socket = null;
		RandomAccessFile tmpFile = null;
		// true while a failure is most likely a network problem
		boolean bDownloadStarted = false;
		int bufferSize = 8192;
		byte [] buffer = new byte [bufferSize];
		File fileCipher = new File(basePath + ".cip");
		File fileTmp = new File(basePath + ".tmp");
		File fileFinal = new File(basePath);
		// we have to hold the wake lock in case the cpu goes to sleep.
		PowerManager powerMan = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Downloader");
		wakeLock.acquire();
		try {
			// The length of the existing .tmp file is the resume point; 0 means a fresh download
			// and skips the restore.
			resumeOffset = fileTmp.length();
			Cipherer cipherer = null; // init to null just to make compiler happy
			long bytesCipherer = 0;
			if (resumeOffset > 0) {
				// to restore the cipherer state; the file is closed however reading it ends
				try (FileInputStream fileIn = new FileInputStream(fileCipher);
					ObjectInputStream objstrmFile = new ObjectInputStream(fileIn)) {
					bytesCipherer = objstrmFile.readLong();
					cipherer = (Cipherer) objstrmFile.readObject();
					// The .tmp file may be longer than the saved count, because bytes written
					// after the last checkpoint have no matching cipher state. Resuming at
					// bytesCipherer overwrites them. A file shorter than the count means the saved
					// state is ahead of the data, so it is discarded.
					if (resumeOffset < bytesCipherer) {
						throw new Exception("file " + resumeOffset
							+ " shorter than cipher " + bytesCipherer);
					}
					// resume downloading at exactly the end of the cipher
					resumeOffset = bytesCipherer;
				}
				catch (Exception ez) {
					// A missing or unreadable .cip also lands here. The request still uses the
					// .tmp length, and a new Cipherer is built below at whatever offset the server
					// answers with.
					Log.w("Downloader", "DownloadZipFile: error restoring cipherer", ez);
					cipherer = null;
					// since we are downloading a whole new file, need to start at zero
					bytesCipherer = 0;
					// resumeOffset remains at existing length of .tmp file
				}
			}
			bDownloadStarted = true;
			socket = new Socket(host, port);
			// send the GET request
			sendRequest(socket, "GET", resumeOffset);
			InputStream stream = socket.getInputStream();
			ResponseInfo response = readResponse(stream);
			bytesDone = 0;
			totalBytes = response.contentLength;
			// For 206 the server's start offset becomes bytesDone and the whole-file length
			// becomes totalBytes. Example: a request from 1000 on a 5000-byte file gives
			// contentLength 4000 = 5000 − 1000 and rangeEnd 4999 + 1 = 5000, so bytesDone is 1000
			// and totalBytes is 5000.
			if (response.statusCode == 206) {
				if (response.contentLength != response.rangeTotal - response.rangeStart) {
					throw new IOException("contentLength " + response.contentLength
					+ ", rangeTotal=" + response.rangeTotal
					+ ", rangeStart=" + response.rangeStart);
				}
				if (response.rangeEnd + 1 != response.rangeTotal) {
					throw new IOException("rangeEnd " + response.rangeEnd 
					+ ", rangeTotal " + response.rangeTotal);
				}
				bytesDone = response.rangeStart;
				// quit now if response offset is greater than the request.
				if (bytesDone > resumeOffset) {
					throw new IOException(
						"http reply offset " + bytesDone
						+ " is .gt. requested " + resumeOffset);
				}
				totalBytes += bytesDone;
			}
			// On a 200 reply bytesDone is 0, so the whole file restarts from offset 0 and any
			// saved cipher state will not match.
			resumeOffset = bytesDone;	// just in case rest of file from server is empty
			// update the progress bar
			handler.requestUpdate();
			// allocate new cipherer,
			// but make sure we have set resumeOffset to the server answer first!
			if (cipherer == null || resumeOffset != bytesCipherer) {
				// if cipherer is null or requested offset from
				// response is different than what we know about the cipherer
				// then allocate a new cipherer which starts at that offset
				cipherer = new Cipherer(new KeySource(), resumeOffset);
			}
			// False while local files are touched, so a failure here is reported as a storage
			// problem and the catch deletes .tmp and .cip.
			bDownloadStarted = false;
			new File(directory).mkdirs();
			tmpFile = new RandomAccessFile(fileTmp, "rw");
			// Writing starts at the server's offset, not at the end of the existing file.
			tmpFile.seek(bytesDone);
			// startTime is set after connecting and opening the file, so the time estimate
			// excludes that setup.
			long uptimeMSec = startTime = SystemClock.uptimeMillis();
			handler.requestUpdate();
			bDownloadStarted = true;
			int bytes;
			// Ends when read returns -1, which happens when the server closes the connection after
			// the body.
			while ((bytes = stream.read(buffer)) > 0) {
				bDownloadStarted = false;
				// decrypt the received data
				cipherer.process(buffer, 0, bytes, buffer, 0);
				bytesDone += bytes;
				tmpFile.write(buffer, 0, bytes);
				boolean isCancelled = cancelled;
				long uptimeNow = SystemClock.uptimeMillis();
				// The .tmp file is closed before the .cip file is written, so the data on disk
				// always covers at least the saved count. That is the rule checked when resuming.
				if (isCancelled || uptimeNow - uptimeMSec > 5000) {
					// close the data output file first
					tmpFile.close();
					tmpFile = null;
					// if cancelled or time is up
					try (FileOutputStream fileOut = new FileOutputStream(fileCipher);
						ObjectOutputStream objstrmFile = new ObjectOutputStream(fileOut)) {
						objstrmFile.writeLong(bytesDone);
						objstrmFile.writeObject(cipherer);
					}
					// bail right now if cancelled
					if (isCancelled) {
						// Code 3 makes the handler call onPaused. The .tmp and .cip files are kept
						// for a resume, and finally still closes the socket and releases the wake
						// lock.
						handler.sendEmptyMessage(3); // paused
						return;
					}
					tmpFile = new RandomAccessFile(fileTmp, "rw");
					tmpFile.seek(bytesDone);
					uptimeMSec = uptimeNow;
				}
				handler.requestUpdate();
				bDownloadStarted = true;
			}
			bDownloadStarted = false;
			// bail now if we did not get entire response
			if (bytesDone != totalBytes) {
				throw new IOException("received " + bytesDone
					+ " bytes, expected " + totalBytes);
			}
			// close the data output file
			tmpFile.close();
			tmpFile = null;
			// cipher file no longer needed
			fileCipher.delete();
			// rename the finished output file
			fileTmp.renameTo(fileFinal);
			handler.sendEmptyMessage(2); // complete
		}
		catch (Exception e) {
			Log.e("Downloader", "error downloading " + basePath, e);
			String sMsg = "Error downloading from Internet: " + e.toString();
			// True during connect and socket reads, false during local file steps; the user's hint
			// follows from it.
			if (bDownloadStarted) {
				sMsg += "\n\nMost likely cause is poor or no Internet connectivity.";
				sMsg += "  Try again when Internet access is available.";
			}
			else {
				sMsg += "\n\nMost likely cause is full or inaccessable SD card.";
				sMsg += "  Try again when SD card is available.";
			}
			// delete the .cip and .tmp files in case it is a access problem
			if (!bDownloadStarted) {
				fileCipher.delete();
				fileTmp.delete();
			}
			// delete old finished output file, if any, in case it is corrupt
			fileFinal.delete();
			// show a message to the user
			Message msg = handler.obtainMessage(1); // error
			msg.obj = sMsg;
			handler.sendMessage(msg);
		}
		finally {
			// don't know if we reach here from success, exception or cancel!
			if (socket != null) try { socket.close(); } catch (Exception ez) {}
			// If closing .tmp fails, its contents can't be relied on, so both it and the cipher
			// state are removed.
			if (tmpFile != null) try { tmpFile.close(); }
				catch (Exception ez) {
					fileCipher.delete();
					fileTmp.delete();
				}
			// Released on every exit path, matching the acquire before the try.
			wakeLock.release();
		}
	}
}
