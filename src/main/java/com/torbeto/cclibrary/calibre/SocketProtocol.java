package com.torbeto.cclibrary.calibre;

import com.torbeto.cclibrary.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class encapsulates the client connection to Calibre.
 * <p>
 * It manages the TCP socket connection to the server including exchange of strings and bytes.
 * The framing length of the RPC, common to both client and server,
 * is stripped off by these routines on read and applied on write.
 * <p>
 * This class makes no calls to UI toast. All results and errors are carried by the return values and exceptions.
 */
public class SocketProtocol {

	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private String host;
	private int port;

	SocketProtocol(String ip_address, int port) { 
		host = ip_address;
		this.port = port;
	}


	void connect() throws IOException {
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		socket = new Socket();
		// 5 s connect timeout. No read timeout is set, so readRpc() blocks until data arrives.
		socket.connect(socketAddress, 5000);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}

	/**
	 * Valid only after connect() has succeeded, because the streams and socket are unset before
	 * that.
	 */
	void disconnect() throws IOException{
		input.close();
		output.close();
		socket.close();
	}

	/**
	 * Read a string from the socket. Blocks until there is something to read.
	 * @return the string read, not including the length field that is the frame length (excluding itself). 
	 */
	String readRpc() {
		try {
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			while(true) {
				// Wire frame: decimal length digits followed directly by a payload that starts
				// with '['. Reading 2 bytes at a time keeps little of the payload in this buffer
				// before the '[' is found.
				int justRead = input.read(buffer, bytesRead, 2);
				if (justRead < 0) {
					AppUtils.log("Protocol.read: socket reports it was closed");
					return null;
				} else {
					bytesRead += justRead;
				}
				String length = new String(buffer, "utf-8");
				int firstBracket = length.indexOf('[');
				// Keep reading until at least one digit precedes a '['. The digits must fit in the
				// 4096-byte buffer.
				if (firstBracket <= 0) { // length field not complete yet
					continue;
				}
				//first '[' in frame length marks after the length field
				length = length.substring(0, firstBracket);
				// A non-numeric length throws and is caught below, returning null.
				int msgLength = Integer.parseInt(length);
				if (msgLength < 0) {
					AppUtils.log("Protocol.read: invalid frame length");
					return null;
				}
				ByteArrayOutputStream rest_of_msg = new ByteArrayOutputStream(Math.min(msgLength, buffer.length));
				// Example: frame "6[0,{}]". After reading "6[", bytesRead is 2 and firstBracket is
				// 1, so alreadyRead is 1 and 5 bytes are still to read.
				int alreadyRead = bytesRead - firstBracket;
				// copy the part of the message already read
				rest_of_msg.write(buffer, firstBracket, Math.min(alreadyRead, msgLength));
				//read in what else is still to do and add to what we already read
				while (alreadyRead < msgLength) {
					// Reads no more than what is left of this frame, so the next frame's bytes
					// stay in the stream.
					int lastJustRead = input.read(buffer, 0, Math.min(buffer.length, msgLength - alreadyRead));
					if (lastJustRead < 0) {
						AppUtils.log("Protocol.read: socket reports it was closed");
						return null;
					}
					rest_of_msg.write(buffer, 0, lastJustRead);
					alreadyRead += lastJustRead;
				}
				return new String(rest_of_msg.toByteArray(), "utf-8");
			}
		} catch (IOException ioe) {
			AppUtils.log("IOException reading RPC. Probably disconnecting."); 
			return null;
		} catch (Throwable t) {
			AppUtils.logDebugException("Unexpected error reading RPC", t);
			return null;
		}
	}

	/**
	 * Read a byte stream from the socket, eg to read a book.
	 * Uses a timeout to avoid waiting for ever.
	 * @param buffer the preallocated byte array to read into
	 * @param max_bytes to read
	 * @return the number of bytes actually read, or -1 on error.
	 */
	public int readBytes(byte[] buffer, int max_bytes) {
		try {
			// Applies only to this read. The finally block restores 0, meaning no timeout, for
			// readRpc().
			socket.setSoTimeout(10000);	// 10 second timeout
			// May return fewer than max_bytes. Returns -1 at end of stream as well as on error.
			return input.read(buffer, 0, max_bytes);	
		} catch (IOException e) {
			AppUtils.logDebugException("Error reading bytes", e);
			return -1;
		} finally {
			try {
				socket.setSoTimeout(0);
			} catch (SocketException e) {
				AppUtils.log("Protocol.java could not reset socket timer to 0");
			}
		}
	}

	/**
	 * 
	 * @param data_out the string to write
	 * @return true if succeed, or false for an error
	 */
	boolean writeString(String data_out) {
		try {
			byte[] out_raw = data_out.getBytes("utf-8");
			// The length is the UTF-8 byte count, not the character count, matching how readRpc()
			// counts. Example: "[0,{}]" is sent as "6[0,{}]".
			byte[] out_len = Integer.toString(out_raw.length).getBytes();
			output.write(out_len);
			output.write(out_raw);
			output.flush();
			return true;
		} catch(Exception e) {
			AppUtils.logDebugException("Error writing to output stream.", e);
			return false;
		}
	}

	/** 
	 * @param buf the bytes to write
	 * @param max_bytes number of bytes of buf to write.
	 */
	void writeBytes(byte[] buf, int max_bytes) throws IOException {

		output.write(buf, 0, max_bytes);//throw exception from here on fail
		output.flush();
	}


}
