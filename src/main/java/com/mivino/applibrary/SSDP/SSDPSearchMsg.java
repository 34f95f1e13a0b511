/*
 * Builds the text of an SSDP discovery request.
 */
package com.mivino.applibrary.SSDP;

/**
 * A UPnP M-SEARCH request for one ST line, e.g. "ST: ssdp:all".
 */
public class SSDPSearchMsg {
	private final String st;

	public SSDPSearchMsg(String st) {
		this.st = st;
	}

	@Override
	public String toString() {
		// CRLF ends each header and a blank line ends the request; st must be a whole header line,
		// because it is appended as is.
		return "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + SSDPSocket.ADDRESS + ":" + SSDPSocket.PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 3\r\n"
				+ st + "\r\n\r\n";
	}
}
