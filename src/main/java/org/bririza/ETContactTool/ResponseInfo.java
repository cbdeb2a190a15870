/*
 * Holds the status and length headers parsed by Downloader.readResponse; any field not found stays
 * zero.
 */
package org.bririza.ETContactTool;

class ResponseInfo {
	String statusLine; // response line in lower case
	int statusCode;	// like 200 or 302
	long contentLength;	// from length header
	long rangeStart, rangeEnd, rangeTotal;
}
