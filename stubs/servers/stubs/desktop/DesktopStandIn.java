// A stand-in of the desktop program's side of the wireless device protocol. Not part of the app.
//
// The desktop library program is the server of the wireless device protocol: it listens on a TCP
// port, the app (the device) connects, and the desktop side sends commands that the app answers
// (the app's command/ package). This class plays that side against a folder of book files
// (BookFolder): everything it sends is worked out from the folder and from the app's replies.
//
// From the command line (gson on the class path; the build compiles stubs/servers with the tests):
//   java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
//        stubs.desktop.DesktopStandIn --port 9090 --books DIR [options] COMMAND...
// then point the app's "calibre IP address" at 127.0.0.1 and "calibre port" at the port, and
// connect. Options:
//   --bind ADDRESS      address to listen on (default the loopback address)
//   --password PW       library password (default none: no password challenge)
//   --out DIR           where fetched book files are written (default a temporary folder)
//   --timeout SECONDS   longest wait for the app to connect or to reply (default 120)
//   --attempts N        connections tried for "init" when the password is refused (default 5)
//   --name NAME         name given in discovery replies (default "<folder name> (stand-in)")
//   --udp               answer the app's UDP discovery broadcasts (ports 54982 48123 39001 44044 59678)
//   --cs-port N         content server port given in the UDP reply (default 0)
//   --mdns              announce the port by mDNS (_calibresmartdeviceapp._tcp.local.) on --bind
// Discovery answers only make sense inside a network namespace made for the run.
// Commands, run in order (a command that needs a connection waits for the app to connect first):
//   init                     initialisation info; with --password, checks the app's password hash,
//                            tells the app the password is wrong and waits for it to reconnect
//   device-info              asks for the device information and sends the desktop's device info
//   device-name=NAME         sets the device name
//   total-space, free-space  asks for the device's total and free space
//   library-info             sends the library's name, uuid and field metadata
//   book-count               asks for the device's books with their full metadata
//   book-count-cached        the same with cached metadata: asks only for what it has not cached
//   booklists                sends the collections and the metadata of the books on the device
//   send-books[=F|F...]      sends books of the folder (all, or the given file names) with metadata
//   update-metadata[=B|B...] sends the folder's metadata (read again) of the books on the device
//                            whose last_modified differs (or of the given books B)
//   get-book=B               fetches a book file back from the device into --out
//   delete=B[|B...]          deletes books on the device
//                            (B: an lpath on the device, or a book file's name in the folder;
//                            lists are separated by '|' since lpaths hold commas)
//   message=TEXT             shows a message on the device
//   busy[=DEVICE]            says the desktop is busy with another device, then hangs up
//   noop, book-done          a no-op, and the end of a sync
//   wait=SECONDS, accept, disconnect
// Every message sent is printed as "-> ", every reply of the app as "<- ".
//
// In a test, the same in-process: new DesktopStandIn(new BookFolder(dir), password, System.out),
// listen(port), acceptConnection(), then one method per command (initialise(), deviceInfo(),
// totalSpace(), freeSpace(), libraryInfo(), bookCount(cached), sendBooklists(), sendBooks(...),
// updateMetadata(...), fetchBook(lpath), deleteBooks(...), message(text), busy(device), noop(),
// bookDone(), disconnect(), close()); or startCommands(attempts, outDir, "init", ...) runs command-line
// commands on a thread of their own while the test keeps the app's main looper going.
// getReceived() holds every message of the app.
package stubs.desktop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class DesktopStandIn implements Closeable {

	public static final int OK = 0;
	public static final int SET_CALIBRE_DEVICE_INFO = 1;
	public static final int SET_CALIBRE_DEVICE_NAME = 2;
	public static final int GET_DEVICE_INFORMATION = 3;
	public static final int TOTAL_SPACE = 4;
	public static final int FREE_SPACE = 5;
	public static final int GET_BOOK_COUNT = 6;
	public static final int SEND_BOOKLISTS = 7;
	public static final int SEND_BOOK = 8;
	public static final int GET_INITIALISATION_INFO = 9;
	public static final int BOOK_DONE = 11;
	public static final int NOOP = 12;
	public static final int DELETE_BOOK = 13;
	public static final int GET_BOOK_FILE_SEGMENT = 14;
	public static final int GET_BOOK_METADATA = 15;
	public static final int SEND_BOOK_METADATA = 16;
	public static final int DISPLAY_MESSAGE = 17;
	public static final int CALIBRE_BUSY = 18;
	public static final int SET_LIBRARY_INFO = 19;

	/** Protocol version and desktop program version this stand-in speaks as. */
	static final int PROTOCOL_VERSION = 1;
	static final int[] DESKTOP_VERSION = {6, 29, 0};

	/** The ports the app broadcasts its discovery request to. */
	static final int[] DISCOVERY_PORTS = {54982, 48123, 39001, 44044, 59678};

	/** A reply of the app: its opcode and its arguments. */
	public static final class Reply {
		public final int opcode;
		public final JsonObject args;

		Reply(int opcode, JsonObject args) {
			this.opcode = opcode;
			this.args = args;
		}

		public boolean isOk() {
			return opcode == OK;
		}

		@Override
		public String toString() {
			return "[" + opcode + ", " + args + "]";
		}
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	private final BookFolder folder;
	private final String password;
	private final PrintStream log;
	private final SecureRandom random = new SecureRandom();

	private int timeoutMillis = 120000;
	private ServerSocket server;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/** The app's reply to the initialisation: its capabilities. */
	private JsonObject initReply;
	private JsonObject deviceInfo;
	/** The books on the device, by lpath, with the last metadata known of each. */
	private final Map<String, JsonObject> deviceBooks = new LinkedHashMap<>();
	/** Metadata cache of the desktop side, by lpath, as the device last reported it. */
	private final Map<String, JsonObject> metadataCache = new LinkedHashMap<>();

	private DatagramSocket[] udpSockets;
	private Closeable mdns;

	/** Every message received from the app, in order. */
	private final List<Reply> received = java.util.Collections.synchronizedList(new ArrayList<Reply>());
	private volatile Throwable failure;

	public DesktopStandIn(BookFolder folder, String password, PrintStream log) {
		this.folder = folder;
		this.password = password == null ? "" : password;
		this.log = log;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public BookFolder getFolder() {
		return folder;
	}

	// ---------------------------------------------------------------------------------------------
	// Connection

	/**
	 * Starts listening.
	 * @param bind the address, null for the loopback address
	 * @param port the port, 0 for any free one
	 * @return the port listened on
	 */
	public int listen(InetAddress bind, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(bind == null ? InetAddress.getLoopbackAddress() : bind, port));
		log.println("listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort()
				+ ", library " + folder.getLibraryName() + " (" + folder.getBooks().size() + " book files)");
		return server.getLocalPort();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Waits (up to the timeout) for the app to connect. */
	public void acceptConnection() throws IOException {
		closeConnection();
		server.setSoTimeout(timeoutMillis);
		Socket s = server.accept();
		s.setSoTimeout(timeoutMillis);
		s.setTcpNoDelay(true);
		socket = s;
		in = new BufferedInputStream(s.getInputStream());
		out = new BufferedOutputStream(s.getOutputStream());
		log.println("app connected from " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	private void ensureConnected() throws IOException {
		if (!isConnected()) {
			log.println("waiting for the app to connect ...");
			acceptConnection();
		}
	}

	/** Hangs up: the app sees the end of the stream and disconnects. */
	public void disconnect() {
		if (isConnected()) {
			log.println("disconnecting");
		}
		closeConnection();
	}

	private void closeConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already gone
			}
		}
		socket = null;
		in = null;
		out = null;
	}

	@Override
	public void close() {
		closeConnection();
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
		}
		if (udpSockets != null) {
			for (DatagramSocket ds : udpSockets) {
				if (ds != null) {
					ds.close();
				}
			}
		}
		if (mdns != null) {
			try {
				mdns.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Messages

	private static String shorten(String json) {
		// Thumbnails and other long strings are cut in the printout only.
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < json.length()) {
			int q = json.indexOf('"', i);
			if (q < 0) {
				b.append(json, i, json.length());
				break;
			}
			b.append(json, i, q);
			int end = q + 1;
			while (end < json.length() && json.charAt(end) != '"') {
				end += json.charAt(end) == '\\' ? 2 : 1;
			}
			end = Math.min(end, json.length() - 1);
			String str = json.substring(q, end + 1);
			if (str.length() > 120) {
				b.append(str, 0, 60).append("...(").append(str.length()).append(" chars)\"");
			} else {
				b.append(str);
			}
			i = end + 1;
		}
		return b.toString();
	}

	private static String opName(int op) {
		switch (op) {
			case OK: return "OK";
			case SET_CALIBRE_DEVICE_INFO: return "SET_CALIBRE_DEVICE_INFO";
			case SET_CALIBRE_DEVICE_NAME: return "SET_CALIBRE_DEVICE_NAME";
			case GET_DEVICE_INFORMATION: return "GET_DEVICE_INFORMATION";
			case TOTAL_SPACE: return "TOTAL_SPACE";
			case FREE_SPACE: return "FREE_SPACE";
			case GET_BOOK_COUNT: return "GET_BOOK_COUNT";
			case SEND_BOOKLISTS: return "SEND_BOOKLISTS";
			case SEND_BOOK: return "SEND_BOOK";
			case GET_INITIALISATION_INFO: return "GET_INITIALIZATION_INFO";
			case BOOK_DONE: return "BOOK_DONE";
			case NOOP: return "NOOP";
			case DELETE_BOOK: return "DELETE_BOOK";
			case GET_BOOK_FILE_SEGMENT: return "GET_BOOK_FILE_SEGMENT";
			case GET_BOOK_METADATA: return "GET_BOOK_METADATA";
			case SEND_BOOK_METADATA: return "SEND_BOOK_METADATA";
			case DISPLAY_MESSAGE: return "DISPLAY_MESSAGE";
			case CALIBRE_BUSY: return "CALIBRE_BUSY";
			case SET_LIBRARY_INFO: return "SET_LIBRARY_INFO";
			default: return Integer.toString(op);
		}
	}

	/** Sends one command without waiting for a reply. */
	public void send(int opcode, JsonObject args) throws IOException {
		ensureConnected();
		JsonArray message = new JsonArray();
		message.add(opcode);
		message.add(args == null ? new JsonObject() : args);
		String text = GSON.toJson(message);
		log.println("-> " + opName(opcode) + " " + shorten(text));
		try {
			Wire.writeFrame(out, text);
		} catch (IOException e) {
			log.println("   (the app is gone: " + e.getMessage() + ")");
			closeConnection();
			throw e;
		}
	}

	/**
	 * Reads one message of the app.
	 * @return the message, or null when the app closed the connection
	 */
	public Reply receive() throws IOException {
		if (!isConnected()) {
			return null;
		}
		String text;
		try {
			text = Wire.readFrame(in);
		} catch (SocketTimeoutException e) {
			log.println("<- (no reply within " + timeoutMillis / 1000 + " s)");
			throw e;
		} catch (IOException e) {
			log.println("<- (connection lost: " + e.getMessage() + ")");
			closeConnection();
			return null;
		}
		if (text == null) {
			log.println("<- (the app closed the connection)");
			closeConnection();
			return null;
		}
		log.println("<- " + shorten(text));
		JsonArray array = JsonParser.parseString(text).getAsJsonArray();
		JsonElement args = array.size() > 1 ? array.get(1) : null;
		Reply reply = new Reply(array.get(0).getAsInt(), args != null && args.isJsonObject() ? args.getAsJsonObject() : new JsonObject());
		received.add(reply);
		return reply;
	}

	/** Sends one command and reads the app's reply (null when the app hung up). */
	public Reply call(int opcode, JsonObject args) throws IOException {
		send(opcode, args);
		return receive();
	}

	private void writeRaw(byte[] bytes) throws IOException {
		try {
			int chunk = 4096;
			for (int off = 0; off < bytes.length; off += chunk) {
				out.write(bytes, off, Math.min(chunk, bytes.length - off));
			}
			out.flush();
		} catch (IOException e) {
			log.println("   (the app is gone: " + e.getMessage() + ")");
			closeConnection();
			throw e;
		}
	}

	private static JsonObject obj(Object... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			JsonElement e;
			if (v == null) {
				e = com.google.gson.JsonNull.INSTANCE;
			} else if (v instanceof JsonElement) {
				e = (JsonElement) v;
			} else if (v instanceof Boolean) {
				e = new JsonPrimitive((Boolean) v);
			} else if (v instanceof Number) {
				e = new JsonPrimitive((Number) v);
			} else {
				e = new JsonPrimitive(v.toString());
			}
			o.add((String) keysAndValues[i], e);
		}
		return o;
	}

	private boolean capability(String name, boolean otherwise) {
		if (initReply == null || !initReply.has(name) || initReply.get(name).isJsonNull()) {
			return otherwise;
		}
		return initReply.get(name).getAsBoolean();
	}

	private int coverHeight() {
		if (initReply == null || !initReply.has("coverHeight")) {
			return 0;
		}
		return initReply.get("coverHeight").getAsInt();
	}

	static String sha1Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String sha1Hex(byte[] bytes) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(bytes);
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Commands

	/**
	 * GET_INITIALISATION_INFO. With a library password, a fresh challenge is sent and the app's
	 * passwordHash must be the hex SHA-1 of password + challenge; if not, the app is told the password
	 * is wrong (DISPLAY_MESSAGE kind 1) and the connection is closed.
	 * @return true when the app was accepted
	 */
	public boolean initialise() throws IOException {
		String challenge = "";
		if (!password.isEmpty()) {
			byte[] r = new byte[16];
			random.nextBytes(r);
			challenge = sha1Hex(r).substring(0, 32);
		}
		JsonArray extensions = new JsonArray();
		for (String e : folder.getExtensions()) {
			extensions.add(e);
		}
		JsonArray version = new JsonArray();
		for (int v : DESKTOP_VERSION) {
			version.add(v);
		}
		JsonObject args = obj(
				"serverProtocolVersion", PROTOCOL_VERSION,
				"validExtensions", extensions,
				"passwordChallenge", challenge,
				"currentLibraryName", folder.getLibraryName(),
				"currentLibraryUUID", folder.getLibraryUuid(),
				"pubdateFormat", "MMM yyyy",
				"timestampFormat", "dd MMM yyyy",
				"lastModifiedFormat", "dd MMM yyyy, HH:mm:ss",
				"calibre_version", version,
				"canSupportUpdateBooks", true,
				"canSupportLpathChanges", true);
		Reply reply = call(GET_INITIALISATION_INFO, args);
		if (reply == null) {
			return false;
		}
		initReply = reply.args;
		if (!reply.isOk() || !capability("versionOK", false)) {
			log.println("   the app refused the protocol version");
			disconnect();
			return false;
		}
		if (!password.isEmpty()) {
			String hash = reply.args.has("passwordHash") ? reply.args.get("passwordHash").getAsString() : "";
			if (!hash.equals(sha1Hex(password + challenge))) {
				log.println("   password hash does not match: telling the app, then hanging up");
				call(DISPLAY_MESSAGE, obj(
						"messageKind", 1,
						"currentLibraryName", folder.getLibraryName(),
						"currentLibraryUUID", folder.getLibraryUuid()));
				disconnect();
				return false;
			}
			log.println("   password accepted");
		}
		return true;
	}

	/** initialise(), waiting for the app to reconnect after a refused password, up to attempts times. */
	public boolean initialise(int attempts) throws IOException {
		for (int i = 0; i < attempts; i++) {
			ensureConnected();
			if (initialise()) {
				return true;
			}
		}
		return false;
	}

	public JsonObject getInitReply() {
		return initReply;
	}

	/**
	 * GET_DEVICE_INFORMATION, then SET_CALIBRE_DEVICE_INFO with the desktop's record of the device:
	 * the device's own store uuid and name where it has them, else new ones.
	 * @return the device's reply to GET_DEVICE_INFORMATION
	 */
	public JsonObject deviceInfo() throws IOException {
		Reply reply = call(GET_DEVICE_INFORMATION, new JsonObject());
		if (reply == null) {
			return null;
		}
		JsonObject old = reply.args.has("device_info") && reply.args.get("device_info").isJsonObject()
				? reply.args.getAsJsonObject("device_info") : new JsonObject();
		String storeUuid = old.has("device_store_uuid") ? old.get("device_store_uuid").getAsString() : UUID.randomUUID().toString();
		String name;
		if (old.has("device_name")) {
			name = old.get("device_name").getAsString();
		} else if (initReply != null && initReply.has("deviceName") && !initReply.get("deviceName").getAsString().isEmpty()) {
			name = initReply.get("deviceName").getAsString();
		} else if (initReply != null && initReply.has("deviceKind")) {
			name = initReply.get("deviceKind").getAsString();
		} else {
			name = "Wireless device";
		}
		deviceInfo = obj(
				"device_store_uuid", storeUuid,
				"device_name", name,
				"location_code", "main",
				"last_library_uuid", folder.getLibraryUuid(),
				"calibre_version", DESKTOP_VERSION[0] + "." + DESKTOP_VERSION[1] + "." + DESKTOP_VERSION[2],
				"date_last_connected", BookFolder.isoDate(System.currentTimeMillis()),
				"prefix", "");
		call(SET_CALIBRE_DEVICE_INFO, deviceInfo);
		return reply.args;
	}

	public Reply setDeviceName(String name) throws IOException {
		return call(SET_CALIBRE_DEVICE_NAME, obj("name", name));
	}

	/** @return the device's total space in bytes, or -1 */
	public long totalSpace() throws IOException {
		Reply reply = call(TOTAL_SPACE, new JsonObject());
		return reply != null && reply.args.has("total_space_on_device") ? reply.args.get("total_space_on_device").getAsLong() : -1;
	}

	/** @return the device's free space in bytes, or -1 */
	public long freeSpace() throws IOException {
		Reply reply = call(FREE_SPACE, new JsonObject());
		return reply != null && reply.args.has("free_space_on_device") ? reply.args.get("free_space_on_device").getAsLong() : -1;
	}

	/** SET_LIBRARY_INFO: the library's name, uuid and field metadata. */
	public Reply libraryInfo() throws IOException {
		if (!capability("canAcceptLibraryInfo", true)) {
			log.println("   the app does not accept library info");
		}
		JsonObject other = obj("bookCount", folder.getBooks().size());
		return call(SET_LIBRARY_INFO, obj(
				"libraryName", folder.getLibraryName(),
				"libraryUuid", folder.getLibraryUuid(),
				"fieldMetadata", folder.getFieldMetadata(),
				"otherInfo", other));
	}

	/**
	 * GET_BOOK_COUNT. Without the cache the device sends every book's full metadata. With it, the
	 * device first sends a short record per book; the books whose record is not in this side's cache
	 * (or whose last_modified changed, or that are placeholders of newly found files) are asked for
	 * by priKey, and only those come with full metadata.
	 * @return the books on the device, with the metadata known of each
	 */
	public List<JsonObject> bookCount(boolean cached) throws IOException {
		if (cached && !capability("canUseCachedMetadata", true)) {
			log.println("   the app cannot use cached metadata: asking without");
			cached = false;
		}
		Reply reply = call(GET_BOOK_COUNT, obj(
				"canStream", true,
				"canScan", true,
				"willUseCachedMetadata", cached,
				"supportsSync", true,
				"canSupportBookFormatSync", true));
		if (reply == null || !reply.isOk()) {
			return null;
		}
		int count = reply.args.has("count") ? reply.args.get("count").getAsInt() : 0;
		List<JsonObject> onDevice = new ArrayList<>();
		int toRead = count;
		if (cached) {
			List<JsonObject> records = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				Reply r = receive();
				if (r == null) {
					return null;
				}
				records.add(r.args);
			}
			List<JsonObject> wanted = new ArrayList<>();
			for (JsonObject rec : records) {
				long priKey = rec.has("priKey") ? rec.get("priKey").getAsLong() : -1;
				String lpath = rec.has("lpath") ? rec.get("lpath").getAsString() : null;
				JsonObject known = lpath == null ? null : metadataCache.get(lpath);
				boolean hit = priKey >= 0 && known != null
						&& str(known, "uuid").equals(str(rec, "uuid"))
						&& str(known, "last_modified").equals(str(rec, "last_modified"));
				if (hit) {
					onDevice.add(known);
				} else {
					wanted.add(rec);
				}
			}
			log.println("   " + (records.size() - wanted.size()) + " from the cache, asking for " + wanted.size());
			send(NOOP, obj("count", wanted.size()));
			for (JsonObject rec : wanted) {
				send(NOOP, obj("priKey", rec.has("priKey") ? rec.get("priKey") : new JsonPrimitive(-1)));
			}
			toRead = wanted.size();
		}
		for (int i = 0; i < toRead; i++) {
			Reply r = receive();
			if (r == null) {
				return null;
			}
			onDevice.add(r.args);
		}
		deviceBooks.clear();
		for (JsonObject md : onDevice) {
			String lpath = str(md, "lpath");
			deviceBooks.put(lpath, md);
			if (!md.has("_new_book_")) {
				metadataCache.put(lpath, md);
			}
		}
		log.println("   the device has " + deviceBooks.size() + " books");
		return new ArrayList<>(deviceBooks.values());
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** The books on the device as last reported or sent. */
	public Map<String, JsonObject> getDeviceBooks() {
		return new LinkedHashMap<>(deviceBooks);
	}

	/**
	 * The metadata this side has for a book on the device: the folder's metadata of the book with
	 * the same uuid, at the device's lpath; else what the device reported.
	 */
	private JsonObject libraryMetadataFor(JsonObject onDevice) {
		BookFolder.Book b = folder.findByUuid(str(onDevice, "uuid"));
		if (b == null) {
			return onDevice.deepCopy();
		}
		JsonObject md = b.getMetadataWithThumbnail(coverHeight());
		md.addProperty("lpath", str(onDevice, "lpath"));
		if (onDevice.has("size")) {
			md.add("size", onDevice.get("size"));
		}
		return md;
	}

	/**
	 * SEND_BOOKLISTS: the collections (from the tags and series of the books on the device) and,
	 * streamed after it, the metadata of each book on the device.
	 */
	public void sendBooklists() throws IOException {
		List<JsonObject> books = new ArrayList<>();
		for (JsonObject onDevice : deviceBooks.values()) {
			if (!onDevice.has("_new_book_")) {
				books.add(libraryMetadataFor(onDevice));
			}
		}
		Map<String, JsonArray> collections = new TreeMap<>();
		for (JsonObject md : books) {
			JsonElement tags = md.get("tags");
			if (tags != null && tags.isJsonArray()) {
				for (JsonElement t : tags.getAsJsonArray()) {
					collections.computeIfAbsent(t.getAsString(), k -> new JsonArray()).add(str(md, "lpath"));
				}
			}
			String series = str(md, "series");
			if (!series.isEmpty()) {
				collections.computeIfAbsent(series, k -> new JsonArray()).add(str(md, "lpath"));
			}
		}
		JsonObject coll = new JsonObject();
		for (Map.Entry<String, JsonArray> e : collections.entrySet()) {
			coll.add(e.getKey(), e.getValue());
		}
		boolean stream = capability("canStreamMetadata", true);
		send(SEND_BOOKLISTS, obj(
				"count", books.size(),
				"collections", coll,
				"willStreamMetadata", stream,
				"supportsSync", true));
		if (!stream) {
			receive();
			return;
		}
		// Streamed metadata is read by the booklists handler itself: no reply per book, nor at the end.
		for (int i = 0; i < books.size(); i++) {
			send(SEND_BOOK_METADATA, obj("index", i, "count", books.size(), "data", books.get(i), "supportsSync", true));
			JsonObject md = books.get(i);
			deviceBooks.put(str(md, "lpath"), md);
		}
	}

	/** SEND_BOOK for each of the given books (all books of the folder when null). */
	public List<String> sendBooks(List<BookFolder.Book> books) throws IOException {
		if (books == null) {
			books = folder.getBooks();
		}
		List<String> accepted = new ArrayList<>();
		if (initReply != null && initReply.has("acceptedExtensions") && initReply.get("acceptedExtensions").isJsonArray()) {
			for (JsonElement e : initReply.getAsJsonArray("acceptedExtensions")) {
				accepted.add(e.getAsString().toLowerCase());
			}
		}
		List<BookFolder.Book> toSend = new ArrayList<>();
		for (BookFolder.Book b : books) {
			if (accepted.isEmpty() || accepted.contains(b.extension)) {
				toSend.add(b);
			} else {
				log.println("   not sending " + b.relativePath + ": the device does not accept ." + b.extension);
			}
		}
		boolean wantsOk = capability("canSendOkToSendbook", false);
		List<String> lpaths = new ArrayList<>();
		for (int i = 0; i < toSend.size(); i++) {
			BookFolder.Book b = toSend.get(i);
			byte[] bytes = b.readBytes();
			JsonObject md = b.getMetadataWithThumbnail(coverHeight());
			String lpath = b.getLpath();
			md.addProperty("size", bytes.length);
			send(SEND_BOOK, obj(
					"lpath", lpath,
					"length", bytes.length,
					"metadata", md,
					"thisBook", i,
					"totalBooks", toSend.size(),
					"willStreamBooks", true,
					"willStreamBinary", true,
					"wantsSendOkToSendbook", wantsOk,
					"canSupportLpathChanges", true));
			if (wantsOk) {
				Reply ok = receive();
				if (ok == null) {
					return lpaths;
				}
				if (ok.args.has("lpath")) {
					lpath = ok.args.get("lpath").getAsString();
					md.addProperty("lpath", lpath);
					log.println("   the device stores it as " + lpath);
				}
			}
			log.println("-> (" + bytes.length + " bytes of " + b.relativePath + ")");
			writeRaw(bytes);
			deviceBooks.put(lpath, md);
			metadataCache.put(lpath, md);
			lpaths.add(lpath);
		}
		return lpaths;
	}

	/**
	 * SEND_BOOK_METADATA for books on the device: the given lpaths, or (when null) every book whose
	 * folder metadata has another last_modified than the device's. changes, if any, are applied on
	 * top (and last_modified set to now).
	 * @return the lpaths updated
	 */
	public List<String> updateMetadata(List<String> lpaths, JsonObject changes) throws IOException {
		List<JsonObject> updates = new ArrayList<>();
		for (JsonObject onDevice : deviceBooks.values()) {
			String lpath = str(onDevice, "lpath");
			if (onDevice.has("_new_book_") || (lpaths != null && !lpaths.contains(lpath))) {
				continue;
			}
			JsonObject md = libraryMetadataFor(onDevice);
			if (changes != null) {
				for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
					md.add(e.getKey(), e.getValue());
				}
				md.addProperty("last_modified", BookFolder.isoDate(System.currentTimeMillis()));
			}
			if (lpaths == null && str(md, "last_modified").equals(str(onDevice, "last_modified"))) {
				continue;
			}
			updates.add(md);
		}
		if (lpaths != null && updates.size() < lpaths.size()) {
			log.println("   not on the device: some of " + lpaths);
		}
		List<String> done = new ArrayList<>();
		for (int i = 0; i < updates.size(); i++) {
			JsonObject md = updates.get(i);
			Reply r = call(SEND_BOOK_METADATA, obj("index", i, "count", updates.size(), "data", md, "supportsSync", true));
			if (r == null) {
				break;
			}
			deviceBooks.put(str(md, "lpath"), md);
			metadataCache.put(str(md, "lpath"), md);
			done.add(str(md, "lpath"));
		}
		if (updates.isEmpty()) {
			log.println("   no metadata to update");
		}
		return done;
	}

	/** GET_BOOK_METADATA: the metadata of the device's book at index (in lpath order). */
	public Reply bookMetadata(int index) throws IOException {
		return call(GET_BOOK_METADATA, obj("index", index));
	}

	/**
	 * GET_BOOK_FILE_SEGMENT: fetches a book file back. The reply gives fileLength, and that many raw
	 * bytes follow.
	 * @return the file's bytes, or null
	 */
	public byte[] fetchBook(String lpath) throws IOException {
		Reply reply = call(GET_BOOK_FILE_SEGMENT, obj(
				"lpath", lpath,
				"position", 0,
				"thisBook", 0,
				"totalBooks", 1,
				"canStream", true,
				"canStreamBinary", true));
		if (reply == null || !reply.isOk()) {
			return null;
		}
		int length = reply.args.has("fileLength") ? reply.args.get("fileLength").getAsInt() : 0;
		byte[] bytes = new byte[length];
		Wire.readFully(in, bytes, length);
		log.println("<- (" + length + " bytes, sha1 " + sha1Hex(bytes) + ")");
		JsonObject onDevice = deviceBooks.get(lpath);
		if (onDevice != null) {
			BookFolder.Book b = folder.findByUuid(str(onDevice, "uuid"));
			if (b != null) {
				log.println("   " + (Arrays.equals(b.readBytes(), bytes) ? "same as " : "differs from ") + b.relativePath);
			}
		}
		return bytes;
	}

	/**
	 * DELETE_BOOK for the lpaths: all in one command when the device can delete several (it answers
	 * once, then once per book with its uuid), else one command per book.
	 * @return the uuids the device reported
	 */
	public List<String> deleteBooks(List<String> lpaths) throws IOException {
		List<String> uuids = new ArrayList<>();
		if (capability("canDeleteMultipleBooks", false)) {
			JsonArray arr = new JsonArray();
			for (String l : lpaths) {
				arr.add(l);
			}
			Reply first = call(DELETE_BOOK, obj("lpaths", arr));
			if (first == null) {
				return uuids;
			}
			for (int i = 0; i < lpaths.size(); i++) {
				Reply r = receive();
				if (r == null) {
					return uuids;
				}
				uuids.add(str(r.args, "uuid"));
				forget(lpaths.get(i));
			}
		} else {
			for (String l : lpaths) {
				Reply r = deleteBook(l);
				if (r == null) {
					return uuids;
				}
				uuids.add(str(r.args, "uuid"));
			}
		}
		return uuids;
	}

	/** DELETE_BOOK for one lpath (the single form). */
	public Reply deleteBook(String lpath) throws IOException {
		Reply r = call(DELETE_BOOK, obj("lpath", lpath));
		if (r != null) {
			forget(lpath);
		}
		return r;
	}

	private void forget(String lpath) {
		deviceBooks.remove(lpath);
		metadataCache.remove(lpath);
	}

	/** DISPLAY_MESSAGE of kind 3: a message for the user. */
	public Reply message(String text) throws IOException {
		return call(DISPLAY_MESSAGE, obj("messageKind", 3, "message", text));
	}

	/** CALIBRE_BUSY: the desktop is connected to another device. No reply; the desktop hangs up. */
	public void busy(String otherDevice) throws IOException {
		send(CALIBRE_BUSY, obj("otherDevice", otherDevice));
		disconnect();
	}

	/** NOOP (null when the app hung up on it, as the automatic connection does). */
	public Reply noop() throws IOException {
		return call(NOOP, new JsonObject());
	}

	/** BOOK_DONE: the end of a sync. */
	public Reply bookDone() throws IOException {
		return call(BOOK_DONE, new JsonObject());
	}

	// ---------------------------------------------------------------------------------------------
	// Discovery (only inside a network namespace made for the run)

	/**
	 * Answers the app's UDP discovery broadcasts with "NAME;CSPORT,PORT" (the sync reads the port
	 * after the comma, the content server search the one after the semicolon).
	 */
	public void startUdpResponder(final String name, final int contentServerPort) {
		udpSockets = new DatagramSocket[DISCOVERY_PORTS.length];
		for (int i = 0; i < DISCOVERY_PORTS.length; i++) {
			final DatagramSocket ds;
			try {
				ds = new DatagramSocket(null);
				ds.setReuseAddress(true);
				ds.bind(new InetSocketAddress(DISCOVERY_PORTS[i]));
			} catch (IOException e) {
				log.println("UDP port " + DISCOVERY_PORTS[i] + " not available: " + e.getMessage());
				continue;
			}
			udpSockets[i] = ds;
			Thread t = new Thread(() -> {
				byte[] buf = new byte[512];
				while (!ds.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						ds.receive(p);
						String answer = name + ";" + contentServerPort + "," + getPort();
						byte[] a = answer.getBytes(StandardCharsets.UTF_8);
						ds.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
						log.println("answered discovery from " + p.getAddress().getHostAddress() + ": " + answer);
					} catch (IOException e) {
						// closed
					}
				}
			}, "udp-discovery-" + DISCOVERY_PORTS[i]);
			t.setDaemon(true);
			t.start();
		}
	}

	/** Announces the port by mDNS as _calibresmartdeviceapp._tcp.local. on the given address. */
	public void startMdns(InetAddress address, String name) throws IOException {
		final javax.jmdns.JmDNS jmdns = javax.jmdns.JmDNS.create(address, "desktop-stand-in");
		jmdns.registerService(javax.jmdns.ServiceInfo.create("_calibresmartdeviceapp._tcp.local.", name, getPort(), ""));
		mdns = jmdns;
		log.println("announced by mDNS on " + address.getHostAddress() + " as " + name);
	}

	// ---------------------------------------------------------------------------------------------
	// Command line

	/** Lists on the command line are separated by '|' (lpaths hold commas: "Last, First/..."). */
	private static List<String> splitList(String s) {
		List<String> l = new ArrayList<>();
		for (String p : s.split("\\|")) {
			if (!p.isEmpty()) {
				l.add(p);
			}
		}
		return l;
	}

	/**
	 * A book named on the command line: an lpath on the device, or a file of the folder (its name or
	 * path inside the folder), which gives the lpath of the device's book with the same uuid.
	 */
	public String resolveLpath(String name) {
		if (deviceBooks.containsKey(name)) {
			return name;
		}
		BookFolder.Book b = folder.findByName(name);
		if (b == null) {
			return name;
		}
		for (JsonObject onDevice : deviceBooks.values()) {
			if (str(onDevice, "uuid").equals(b.getUuid())) {
				return str(onDevice, "lpath");
			}
		}
		return b.getLpath();
	}

	private List<String> resolveLpaths(String arg) {
		List<String> l = new ArrayList<>();
		for (String name : splitList(arg)) {
			l.add(resolveLpath(name));
		}
		return l;
	}

	/** Every message received from the app so far. */
	public List<Reply> getReceived() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/**
	 * Runs command-line commands on a daemon thread, for a test whose own thread must keep the app
	 * going (idle its main looper) meanwhile. join() the thread, then look at getFailure().
	 */
	public Thread startCommands(final int attempts, final File outDir, final String... commands) {
		failure = null;
		Thread t = new Thread(() -> {
			try {
				for (String c : commands) {
					run(c, attempts, outDir);
				}
			} catch (Throwable e) {
				log.println("failed: " + e);
				failure = e;
			}
		}, "desktop-stand-in");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** What stopped the commands of startCommands, or null. */
	public Throwable getFailure() {
		return failure;
	}

	/** Runs one command of the command line. */
	public void run(String command, int attempts, File outDir) throws IOException, InterruptedException {
		String name = command;
		String arg = null;
		int eq = command.indexOf('=');
		if (eq >= 0) {
			name = command.substring(0, eq);
			arg = command.substring(eq + 1);
		}
		log.println("== " + command);
		switch (name) {
			case "accept":
				acceptConnection();
				break;
			case "init":
				if (!initialise(attempts)) {
					throw new IOException("initialisation failed");
				}
				break;
			case "device-info":
				deviceInfo();
				break;
			case "device-name":
				setDeviceName(arg);
				break;
			case "total-space":
				log.println("   total space " + totalSpace());
				break;
			case "free-space":
				log.println("   free space " + freeSpace());
				break;
			case "library-info":
				libraryInfo();
				break;
			case "book-count":
				bookCount(false);
				break;
			case "book-count-cached":
				bookCount(true);
				break;
			case "booklists":
				sendBooklists();
				break;
			case "send-books": {
				List<BookFolder.Book> books = null;
				if (arg != null) {
					books = new ArrayList<>();
					for (String f : splitList(arg)) {
						BookFolder.Book b = folder.findByName(f);
						if (b == null) {
							throw new IOException("no such book in the folder: " + f);
						}
						books.add(b);
					}
				}
				sendBooks(books);
				break;
			}
			case "update-metadata":
				folder.reload();
				updateMetadata(arg == null ? null : resolveLpaths(arg), null);
				break;
			case "book-metadata":
				bookMetadata(Integer.parseInt(arg));
				break;
			case "get-book": {
				String lpath = resolveLpath(arg);
				byte[] bytes = fetchBook(lpath);
				if (bytes != null) {
					File f = new File(outDir, lpath.replace('/', '_'));
					Files.write(f.toPath(), bytes);
					log.println("   written to " + f);
				}
				break;
			}
			case "delete":
				deleteBooks(resolveLpaths(arg));
				break;
			case "message":
				message(arg);
				break;
			case "busy":
				busy(arg == null ? "another device" : arg);
				break;
			case "noop":
				noop();
				break;
			case "book-done":
				bookDone();
				break;
			case "wait":
				Thread.sleep((long) (Double.parseDouble(arg) * 1000));
				break;
			case "disconnect":
				disconnect();
				break;
			default:
				throw new IllegalArgumentException("unknown command: " + command);
		}
	}

	public static void main(String[] argv) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = -1;
		File books = null;
		String password = "";
		File outDir = null;
		int timeout = 120;
		int attempts = 5;
		String bind = null;
		String name = null;
		boolean udp = false;
		boolean mdnsOn = false;
		int csPort = 0;
		List<String> commands = new ArrayList<>();
		for (int i = 0; i < argv.length; i++) {
			switch (argv[i]) {
				case "--port": port = Integer.parseInt(argv[++i]); break;
				case "--books": books = new File(argv[++i]); break;
				case "--password": password = argv[++i]; break;
				case "--out": outDir = new File(argv[++i]); break;
				case "--timeout": timeout = Integer.parseInt(argv[++i]); break;
				case "--attempts": attempts = Integer.parseInt(argv[++i]); break;
				case "--bind": bind = argv[++i]; break;
				case "--name": name = argv[++i]; break;
				case "--udp": udp = true; break;
				case "--mdns": mdnsOn = true; break;
				case "--cs-port": csPort = Integer.parseInt(argv[++i]); break;
				default:
					if (argv[i].startsWith("--")) {
						System.err.println("unknown option " + argv[i]);
						System.exit(2);
					}
					commands.add(argv[i]);
			}
		}
		if (port < 0 || books == null) {
			System.err.println("usage: DesktopStandIn --port PORT --books DIR [--bind ADDRESS] [--password PW] [--out DIR]"
					+ " [--timeout S] [--attempts N] [--name NAME] [--udp] [--cs-port N] [--mdns] COMMAND...");
			System.exit(2);
		}
		if (outDir == null) {
			outDir = Files.createTempDirectory("desktop-stand-in").toFile();
		}
		outDir.mkdirs();
		BookFolder folder = new BookFolder(books);
		if (name == null) {
			name = folder.getLibraryName() + " (stand-in)";
		}
		int status = 0;
		DesktopStandIn standIn = new DesktopStandIn(folder, password, System.out);
		standIn.setTimeoutMillis(timeout * 1000);
		try {
			InetAddress bindAddress = bind == null ? null : InetAddress.getByName(bind);
			standIn.listen(bindAddress, port);
			if (udp) {
				standIn.startUdpResponder(name, csPort);
			}
			if (mdnsOn) {
				standIn.startMdns(bindAddress == null ? InetAddress.getLoopbackAddress() : bindAddress, name);
			}
			for (String c : commands) {
				standIn.run(c, attempts, outDir);
			}
		} catch (Exception e) {
			System.out.println("failed: " + e);
			status = 1;
		} finally {
			standIn.close();
		}
		System.exit(status);
	}
}
