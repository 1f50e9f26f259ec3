// A stand-in of the desktop program's side of the wireless device protocol: its library, read from a
// folder of book files. Not part of the app.
//
// Each regular file of the folder (sub-folders included) that is not a sidecar (.json) or an image is
// a book. Its metadata is worked out from the file: "Author One & Author Two - Title.epub" gives the
// authors and the title (without " - " the whole name is the title); the uuid is derived from the
// path inside the folder; last_modified is the newest modification time of the book, its sidecar and
// its cover. A sidecar "<name>.json" beside the book (same name without the extension) overrides any
// metadata field (tags, series, series_index, publisher, rating, languages, identifiers, comments,
// pubdate, user_metadata, uuid, lpath, ...). A cover "<name>.jpg", ".jpeg" or ".png" beside the book
// becomes its thumbnail; without one a plain cover is drawn in a colour taken from the uuid.
package stubs.desktop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BookFolder {

	/** One book file of the folder with the metadata worked out for it. */
	public static class Book {
		public final File file;
		public final String relativePath;
		public final String extension;
		public final File cover;
		private final JsonObject metadata;

		Book(File file, String relativePath, String extension, File cover, JsonObject metadata) {
			this.file = file;
			this.relativePath = relativePath;
			this.extension = extension;
			this.cover = cover;
			this.metadata = metadata;
		}

		/** The metadata without thumbnail (a copy). */
		public JsonObject getMetadata() {
			return metadata.deepCopy();
		}

		public String getUuid() {
			return metadata.get("uuid").getAsString();
		}

		public String getLpath() {
			return metadata.get("lpath").getAsString();
		}

		public String getTitle() {
			return metadata.get("title").getAsString();
		}

		public String getLastModified() {
			return metadata.get("last_modified").getAsString();
		}

		/**
		 * The metadata as the desktop program sends it, with the thumbnail scaled to coverHeight
		 * (the device's "coverHeight"; 0 or less keeps the cover's size).
		 */
		public JsonObject getMetadataWithThumbnail(int coverHeight) {
			JsonObject md = getMetadata();
			try {
				md.add("thumbnail", makeThumbnail(coverHeight));
			} catch (Throwable e) {
				// no image support here (or an unreadable cover): the book goes without thumbnail
				md.add("thumbnail", JsonNull.INSTANCE);
			}
			return md;
		}

		public byte[] readBytes() throws IOException {
			return Files.readAllBytes(file.toPath());
		}

		private JsonArray makeThumbnail(int coverHeight) throws IOException {
			BufferedImage image = null;
			if (cover != null) {
				image = ImageIO.read(cover);
			}
			if (image == null) {
				image = drawPlainCover();
			}
			if (coverHeight > 0 && image.getHeight() != coverHeight) {
				int width = Math.max(1, (int) Math.round((double) image.getWidth() * coverHeight / image.getHeight()));
				Image scaled = image.getScaledInstance(width, coverHeight, Image.SCALE_SMOOTH);
				BufferedImage target = new BufferedImage(width, coverHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = target.createGraphics();
				g.drawImage(scaled, 0, 0, null);
				g.dispose();
				image = target;
			} else if (image.getType() != BufferedImage.TYPE_INT_RGB) {
				BufferedImage target = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = target.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
				image = target;
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			JsonArray thumb = new JsonArray();
			thumb.add(image.getWidth());
			thumb.add(image.getHeight());
			thumb.add(Base64.getEncoder().encodeToString(jpeg.toByteArray()));
			return thumb;
		}

		private BufferedImage drawPlainCover() {
			BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			int rgb = getUuid().hashCode() & 0xFFFFFF;
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, 200, 300);
			g.setColor(new Color(~rgb & 0xFFFFFF));
			g.fillRect(20, 40, 160, 30);
			g.dispose();
			return image;
		}
	}

	private final File root;
	private final List<Book> books = new ArrayList<>();

	public BookFolder(File root) throws IOException {
		this.root = root.getCanonicalFile();
		if (!this.root.isDirectory()) {
			throw new IOException("not a folder: " + root);
		}
		reload();
	}

	public File getRoot() {
		return root;
	}

	/** Reads the folder again (after files or sidecars were changed). */
	public synchronized void reload() throws IOException {
		books.clear();
		List<File> files = new ArrayList<>();
		collect(root, files);
		Collections.sort(files);
		int id = 1;
		for (File f : files) {
			books.add(readBook(f, id++));
		}
	}

	public synchronized List<Book> getBooks() {
		return new ArrayList<>(books);
	}

	public synchronized Book findByUuid(String uuid) {
		for (Book b : books) {
			if (b.getUuid().equals(uuid)) {
				return b;
			}
		}
		return null;
	}

	/** A book by its path inside the folder, its file name, or its lpath. */
	public synchronized Book findByName(String name) {
		for (Book b : books) {
			if (b.relativePath.equals(name) || b.file.getName().equals(name) || b.getLpath().equals(name)) {
				return b;
			}
		}
		return null;
	}

	/** The extensions of the books in the folder, lower case, in first-seen order. */
	public synchronized List<String> getExtensions() {
		Set<String> ext = new LinkedHashSet<>();
		for (Book b : books) {
			ext.add(b.extension);
		}
		return new ArrayList<>(ext);
	}

	/** The library's name: the folder's name. */
	public String getLibraryName() {
		return root.getName();
	}

	/** The library's uuid, derived from the folder's path. */
	public String getLibraryUuid() {
		return UUID.nameUUIDFromBytes(("library:" + root.getPath()).getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static boolean isImage(String ext) {
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif");
	}

	private static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String baseOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? name : name.substring(0, dot);
	}

	private void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				collect(f, out);
				continue;
			}
			String ext = extensionOf(f.getName());
			if (ext.isEmpty() || ext.equals("json") || isImage(ext)) {
				continue;
			}
			out.add(f);
		}
	}

	static String isoDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** "First Middle Last" gives "Last, First Middle", as the desktop program sorts authors. */
	private static String authorSort(String author) {
		String a = author.trim();
		int space = a.lastIndexOf(' ');
		if (space <= 0 || a.contains(",")) {
			return a;
		}
		return a.substring(space + 1) + ", " + a.substring(0, space);
	}

	/** A leading article goes to the end: "The Title" gives "Title, The". */
	private static String titleSort(String title) {
		for (String article : new String[] {"The ", "A ", "An "}) {
			if (title.startsWith(article) && title.length() > article.length()) {
				return title.substring(article.length()) + ", " + article.trim();
			}
		}
		return title;
	}

	private static String safePathPart(String s) {
		return s.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
	}

	private static String mimeOf(String ext) {
		switch (ext) {
			case "epub": return "application/epub+zip";
			case "pdf": return "application/pdf";
			case "mobi": case "azw": case "azw3": return "application/x-mobipocket-ebook";
			case "txt": return "text/plain";
			case "html": case "htm": return "text/html";
			default: return "application/octet-stream";
		}
	}

	private Book readBook(File f, int applicationId) throws IOException {
		String relative = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		String ext = extensionOf(f.getName());
		String base = baseOf(f.getName());
		File dir = f.getParentFile();

		File sidecar = new File(dir, base + ".json");
		JsonObject extra = null;
		if (sidecar.isFile()) {
			JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8));
			if (e.isJsonObject()) {
				extra = e.getAsJsonObject();
			}
		}
		File cover = null;
		for (String ie : new String[] {"jpg", "jpeg", "png"}) {
			File c = new File(dir, base + "." + ie);
			if (c.isFile()) {
				cover = c;
				break;
			}
		}

		String title = base;
		List<String> authors = new ArrayList<>();
		int sep = base.indexOf(" - ");
		if (sep > 0) {
			for (String a : base.substring(0, sep).split(" & ")) {
				if (!a.trim().isEmpty()) {
					authors.add(a.trim());
				}
			}
			title = base.substring(sep + 3).trim();
		}
		if (authors.isEmpty()) {
			authors.add("Unknown");
		}
		long newest = f.lastModified();
		if (sidecar.isFile()) {
			newest = Math.max(newest, sidecar.lastModified());
		}
		if (cover != null) {
			newest = Math.max(newest, cover.lastModified());
		}

		JsonObject md = new JsonObject();
		md.addProperty("title", title);
		JsonArray authorArray = new JsonArray();
		for (String a : authors) {
			authorArray.add(a);
		}
		md.add("authors", authorArray);
		md.addProperty("uuid", UUID.nameUUIDFromBytes(("book:" + relative).getBytes(StandardCharsets.UTF_8)).toString());
		md.addProperty("application_id", applicationId);
		md.addProperty("last_modified", isoDate(newest));
		md.addProperty("timestamp", isoDate(f.lastModified()));
		md.addProperty("pubdate", "0101-01-01T00:00:00+00:00");
		md.add("tags", new JsonArray());
		md.add("series", JsonNull.INSTANCE);
		md.addProperty("series_index", 1.0);
		md.add("languages", new JsonArray());
		md.add("identifiers", new JsonObject());
		md.add("publisher", JsonNull.INSTANCE);
		md.add("comments", JsonNull.INSTANCE);
		md.add("rating", JsonNull.INSTANCE);
		md.add("user_metadata", new JsonObject());
		md.addProperty("mime", mimeOf(ext));
		md.addProperty("size", f.length());
		if (extra != null) {
			for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
				md.add(e.getKey(), e.getValue());
			}
		}

		// Fields that follow from others, unless the sidecar gave them.
		List<String> finalAuthors = new ArrayList<>();
		for (JsonElement a : md.getAsJsonArray("authors")) {
			finalAuthors.add(a.getAsString());
		}
		String finalTitle = md.get("title").getAsString();
		if (!md.has("title_sort")) {
			md.addProperty("title_sort", titleSort(finalTitle));
		}
		JsonObject sortMap = new JsonObject();
		JsonObject linkMap = new JsonObject();
		List<String> sorts = new ArrayList<>();
		for (String a : finalAuthors) {
			sortMap.addProperty(a, authorSort(a));
			linkMap.addProperty(a, "");
			sorts.add(authorSort(a));
		}
		if (!md.has("author_sort")) {
			md.addProperty("author_sort", String.join(" & ", sorts));
		}
		if (!md.has("author_sort_map")) {
			md.add("author_sort_map", sortMap);
		}
		if (!md.has("author_link_map")) {
			md.add("author_link_map", linkMap);
		}
		if (!md.has("_series_sort_")) {
			JsonElement series = md.get("series");
			if (series != null && !series.isJsonNull()) {
				md.addProperty("_series_sort_", titleSort(series.getAsString()));
			}
		}
		if (!md.has("lpath")) {
			// The desktop program's default template for wireless devices: {author_sort}/{title} - {authors}
			md.addProperty("lpath", safePathPart(md.get("author_sort").getAsString()) + "/"
					+ safePathPart(finalTitle) + " - " + safePathPart(String.join(" & ", finalAuthors)) + "." + ext);
		}
		return new Book(f, relative, ext, cover, md);
	}

	/**
	 * The field metadata of the library, as sent with the library info: the standard fields the
	 * books use, and the custom columns found in their user_metadata.
	 */
	public synchronized JsonObject getFieldMetadata() {
		Map<String, String[]> standard = new LinkedHashMap<>();
		standard.put("title", new String[] {"text", "Title", "false"});
		standard.put("authors", new String[] {"text", "Authors", "true"});
		standard.put("author_sort", new String[] {"text", "Author sort", "false"});
		standard.put("title_sort", new String[] {"text", "Title sort", "false"});
		standard.put("tags", new String[] {"text", "Tags", "true"});
		standard.put("series", new String[] {"series", "Series", "false"});
		standard.put("series_index", new String[] {"float", "Series index", "false"});
		standard.put("publisher", new String[] {"text", "Publisher", "false"});
		standard.put("rating", new String[] {"rating", "Rating", "false"});
		standard.put("languages", new String[] {"text", "Languages", "true"});
		standard.put("identifiers", new String[] {"text", "Identifiers", "true"});
		standard.put("comments", new String[] {"comments", "Comments", "false"});
		standard.put("pubdate", new String[] {"datetime", "Published", "false"});
		standard.put("timestamp", new String[] {"datetime", "Date", "false"});
		standard.put("last_modified", new String[] {"datetime", "Modified", "false"});
		standard.put("uuid", new String[] {"text", "UUID", "false"});
		JsonObject fm = new JsonObject();
		for (Book b : books) {
			for (Map.Entry<String, JsonElement> e : b.metadata.entrySet()) {
				String[] def = standard.get(e.getKey());
				if (def != null && !fm.has(e.getKey())) {
					JsonObject d = new JsonObject();
					d.addProperty("datatype", def[0]);
					d.addProperty("name", def[1]);
					d.addProperty("label", e.getKey());
					d.addProperty("is_custom", false);
					d.addProperty("is_multiple", def[2].equals("true"));
					fm.add(e.getKey(), d);
				}
			}
			JsonElement um = b.metadata.get("user_metadata");
			if (um != null && um.isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : um.getAsJsonObject().entrySet()) {
					if (!fm.has(e.getKey()) && e.getValue().isJsonObject()) {
						JsonObject d = e.getValue().getAsJsonObject().deepCopy();
						d.remove("#value#");
						d.remove("#extra#");
						d.addProperty("is_custom", true);
						fm.add(e.getKey(), d);
					}
				}
			}
		}
		return fm;
	}
}
