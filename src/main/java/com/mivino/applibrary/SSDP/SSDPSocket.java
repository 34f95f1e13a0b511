/*
 * Thin wrapper over a MulticastSocket: send multicasts a string to the SSDP group, and receive
 * blocks until the next datagram arrives on the same socket.
 */
package com.mivino.applibrary.SSDP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * Sends to the SSDP multicast group and receives the unicast answers.
 */
public class SSDPSocket {
	static final String ADDRESS = "239.255.255.250";
	static final int PORT = 1900;

	public MulticastSocket socket;

	public SSDPSocket() throws IOException {
		// No port is given, so the socket binds an ephemeral port, and answers come back to that
		// port.
		socket = new MulticastSocket();
	}

	public void send(String message) throws IOException {
		// Encodes with the platform default charset.
		byte[] data = message.getBytes();
		socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(ADDRESS, PORT)));
	}

	public DatagramPacket receive() throws IOException {
		// Each call allocates a fresh 2048-byte buffer, so returned packets never share data; a
		// longer datagram is cut to 2048 bytes, and getLength gives the size received.
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		return packet;
	}

	public void close() {
		socket.close();
	}
}
