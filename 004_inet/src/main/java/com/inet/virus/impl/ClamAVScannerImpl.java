/*
 * Scans content by talking to a clamd daemon over two TCP connections. performScan opens a
 * protocol socket to the configured host and port and sends the stream request. It then reads a
 * reply line whose second word is a data port. requestScan connects to that port, copies the
 * content and closes it, then reads the verdict line back from the protocol socket. Every overload
 * funnels into the InputStream variant, which closes both sockets afterwards. Sockets and the data
 * port are instance fields, so one instance handles one scan at a time.
 */
package com.inet.virus.impl;

import com.inet.base.service.IOService;
import com.inet.virus.core.VirusException;
import com.inet.virus.core.VirusScanner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ClamAVScannerImpl implements VirusScanner {
	

	private static Logger log = Logger.getLogger(ClamAVScannerImpl.class);

	private static final byte[] INIT_COMMAND = {83,84,82,69,65,77,10}; //"STREAM\n"

	/**
	 * Seconds; multiplied by 1000 for setSoTimeout on both sockets, so the default 90 gives 90000
	 * ms per blocking read.
	 */
	private int connectionTimeout = 90;

	private String clamdHost;
	private int clamdPort;
	private Socket protocolSocket = null;
	private Socket dataSocket = null;
	/**
	 * Stays -1 until openProtocolChannel parses the port from the daemon's reply; requestScan
	 * connects to whatever value it holds.
	 */
	private int dataPort = -1;
	

	/**
	 * Set scanner provider host 
	 * @param host the host to use 
	 */
	public void setHost(String host) {
		this.clamdHost = host;
	}

	/**
	 * Set scanner provider port
	 * @param port the port to use 
	 */	
	public void setPort(int port) {
		this.clamdPort = port;
	}

	/**
	 * Seconds, as multiplied above; a value of 0 yields an SO timeout of 0, which lets reads block
	 * without limit.
	 */
	public void setTimeout(int timeout) {
		connectionTimeout = timeout;
		
	}

	
	
	public String performScan(InputStream is) throws VirusException {
		String answer;
		try {
			openProtocolChannel();
			
			answer = requestScan(is);
			
		} catch (VirusException e) {
			if (log.isDebugEnabled()) {
				log.debug(e);
			}
			throw e;
		} finally {
			// Runs on success and on failure, so sockets opened by either step are closed before
			// the answer or the exception leaves.
			closeChannels();
		}
		return answer;
	}
	
	
	public String performScan(byte[] buffer) throws VirusException {
		return performScan(new ByteArrayInputStream(buffer));
	}
	
	public String performScan(String path) throws VirusException {
		return performScan(new File(path));
	}
	
	
	public String performScan(File file) throws VirusException {
		// The whole file is read into memory first, then streamed from the byte array.
		return performScan(IOService.readToBytes(file));
	}
	
	
	private void closeChannels() {
		if (protocolSocket != null) {
			try {
				protocolSocket.close();
				} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error closing protocol channel" , e);
					}
			}
		}
		if (dataSocket != null) {
			try {
				dataSocket.close();
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error closing data channel" , e);
				}
			}
		}
	}

	private String requestScan(InputStream is) throws VirusException {
		byte[] content = new byte[1];
		String response = "";

		dataSocket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress(clamdHost,dataPort);
		try {
			dataSocket.setSoTimeout(connectionTimeout * 1000);
		} catch (SocketException e) {
			throw new VirusException("Could not set timeout parameter to dataSocket", e);				
		}
		try {
			dataSocket.connect(socketAddress);

			IOUtils.copy(is, dataSocket.getOutputStream());
			// Closing the data connection ends the content, after which the verdict is awaited on
			// the protocol socket.
			dataSocket.close();
			is.close();
		} catch (IOException e) {
			throw new VirusException("Error while initializing clamd data channel", e);	
		}

		// read the scan result up to the terminating newline
		while (true) {
			try {
				// Reads one byte at a time until newline; the end of the stream fails the scan.
				if (protocolSocket.getInputStream().read(content) < 0) {
					throw new VirusException("Connection closed while waiting for clamd response");
				}
			} catch (IOException e) {
				throw new VirusException("Error while waiting for clamd response", e);
			}
			// Byte 10 is the newline ending the reply and is not kept, so a reply "abc" followed
			// by a newline returns "abc".
			if (content[0] != 10) {
				response += new String(content);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("response: " + response);
					}
				break;
			}
		}
		return response;
	}

	private void openProtocolChannel() throws VirusException {
		byte[] content = new byte[1];
		String portString = "";

		protocolSocket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress(clamdHost,clamdPort);
		try {
			protocolSocket.setSoTimeout(connectionTimeout * 1000);
		} catch (SocketException e) {
			throw new VirusException("Could not set timeout parameter to configurationSocket", e);				
		}
		try {
			protocolSocket.connect(socketAddress);

			protocolSocket.getOutputStream().write(INIT_COMMAND);

			// the response line carries the data port as its second word
			while (true) {
				
				if (protocolSocket.getInputStream().read(content) < 0) {
					throw new VirusException("Connection closed while requesting protocol channel");
				}
				
				if (content[0] != 10) {
					portString += new String(content);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Channel request response: " + portString);
					}
					if (portString.contains(" ")) {
						// Takes the second space-separated word, so "PORT 1234" gives 1234; a
						// non-number there surfaces through the NumberFormatException handler
						// below.
						dataPort = Integer.parseInt(portString.split(" ")[1]);
					} else {
						throw new VirusException("Could not find data port, server's response is " + portString);
					}
					return;				
				}
			}
		} catch (NumberFormatException e) {
			throw new VirusException("Could not understaind the server port to connect to in response: " + portString);			
		} catch (IOException e) {
			throw new VirusException("Error while requesting protocol channel", e);
		}
	}

	/**
	 * Drops the socket references and data port without closing them; performScan has already
	 * closed the sockets, and the next scan replaces all three.
	 */
	public void reset() {
		protocolSocket = null;
		dataSocket = null;
		dataPort = -1;
	}

}
