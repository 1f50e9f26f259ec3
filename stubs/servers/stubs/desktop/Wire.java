// A stand-in of the desktop program's side of the wireless device protocol: the framing. Not part of
// the app.
//
// Both ways a message is the ASCII decimal length of its UTF-8 payload followed by the payload, a
// JSON array [opcode, {arguments}], e.g. "6[0,{}]". Book bytes travel raw, unframed, after the JSON.
package stubs.desktop;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Wire {

	private Wire() {
	}

	static void writeFrame(OutputStream out, String payload) throws IOException {
		byte[] raw = payload.getBytes(StandardCharsets.UTF_8);
		out.write(Integer.toString(raw.length).getBytes(StandardCharsets.US_ASCII));
		out.write(raw);
		out.flush();
	}

	/**
	 * Reads one frame.
	 * @return the payload, or null when the stream ended before a frame began
	 */
	static String readFrame(InputStream in) throws IOException {
		StringBuilder digits = new StringBuilder();
		int c;
		while (true) {
			c = in.read();
			if (c < 0) {
				if (digits.length() == 0) {
					return null;
				}
				throw new EOFException("stream ended inside a frame length");
			}
			if (c == '[') {
				break;
			}
			if (c < '0' || c > '9' || digits.length() > 12) {
				throw new IOException("bad frame length: " + digits + (char) c);
			}
			digits.append((char) c);
		}
		if (digits.length() == 0) {
			throw new IOException("frame without length");
		}
		int length = Integer.parseInt(digits.toString());
		ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.max(1, length));
		payload.write('[');
		byte[] rest = new byte[length - 1];
		readFully(in, rest, rest.length);
		payload.write(rest);
		return new String(payload.toByteArray(), StandardCharsets.UTF_8);
	}

	static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int n = in.read(buffer, done, length - done);
			if (n < 0) {
				throw new EOFException("stream ended after " + done + " of " + length + " bytes");
			}
			done += n;
		}
	}
}
