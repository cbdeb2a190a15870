/*
 * Stand-in for the maker's media download server, for tests on this machine. It serves
 * GET <path>/<name>.enc over HTTP/1.1 from a folder, encrypting <folder>/<name> with the app's
 * Cipherer from the requested offset: "Range: bytes=N-" gets 206 with Content-Range, no Range 200,
 * a missing file 404, a range past the end 416. As HTTP/1.1 does, it keeps the connection open for
 * the next request unless the request says "Connection: close".
 */
package org.bririza.ETContactTool;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MediaServer extends Thread implements Closeable {
	private final ServerSocket serverSocket;
	private final File folder;
	private final String path;

	// listens on the port of the loopback address; start() serves the folder's files under path
	public MediaServer(File folder, String path, int port) throws IOException {
		this.folder = folder;
		this.path = path;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				while (serve(socket.getInputStream(), socket.getOutputStream()))
					;
			} catch (IOException e) {
				// the client went away, or the server was closed
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		final StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; )
			if (c != '\r')
				line.append((char)c);
		return line.toString();
	}

	// answers one request; false once the connection is to be closed
	private boolean serve(InputStream in, OutputStream out) throws IOException {
		final String[] request = readLine(in).split(" ");
		if (request[0].isEmpty())
			return false; // the client closed the connection
		long from = 0;
		boolean ranged = false, close = false;
		for (String line; !(line = readLine(in)).isEmpty(); ) {
			final String lower = line.toLowerCase();
			if (lower.startsWith("range: bytes=")) {
				from = Long.parseLong(lower.substring(13, lower.indexOf('-')).trim());
				ranged = true;
			}
			close |= lower.equals("connection: close");
		}
		final String prefix = path + "/";
		final String target = request.length == 3 && request[0].equals("GET") ? request[1] : "";
		final File file = new File(folder, target.startsWith(prefix) && target.endsWith(".enc")
				? target.substring(prefix.length(), target.length() - 4) : "");
		final long total = file.length();
		final String connection = close ? "Connection: close\r\n" : "";
		if (!file.isFile() || from >= total && ranged) {
			final String status = file.isFile() ? "416 Range Not Satisfiable" : "404 Not Found";
			out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n" + connection + "\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			return !close;
		}
		final StringBuilder header = new StringBuilder(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
		header.append("Content-Length: ").append(total - from).append("\r\n");
		if (ranged)
			header.append("Content-Range: bytes ").append(from).append('-').append(total - 1).append('/').append(total).append("\r\n");
		header.append(connection).append("\r\n");
		out.write(header.toString().getBytes(StandardCharsets.US_ASCII));

		final Cipherer cipherer = new Cipherer(new KeySource(), from);
		final byte[] buffer = new byte[8192];
		try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
			data.seek(from);
			for (int n; (n = data.read(buffer)) > 0; ) {
				cipherer.process(buffer, 0, n, buffer, 0);
				out.write(buffer, 0, n);
			}
		}
		out.flush();
		return !close;
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
