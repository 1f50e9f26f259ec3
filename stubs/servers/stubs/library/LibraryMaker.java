// Stand-in input maker: writes a desktop-style library folder (what the desktop library program
// keeps on disk) for the replacement content server, the replacement cloud services, runs and
// tests. The folder holds metadata.db with the tables the app's Cloud and Opds code read, and for
// each book <author>/<title> (<id>)/ with the book files <name>.<fmt> and a cover.jpg.
//
// Command line:
//   LibraryMaker OUT_FOLDER --book FILE [key=value ...] [--book FILE [key=value ...] ...]
// keys: title, authors (joined with " & "), series, series_index, tags (comma separated),
// publisher, rating (0-10), languages (comma separated codes), pubdate, timestamp (yyyy-MM-dd),
// comments, identifiers (type:value, comma separated), uuid, cover (colour as RRGGBB).
// Needs org.xerial:sqlite-jdbc on the class path.
package stubs.library;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Builds a fresh library folder. make deletes any old metadata.db, creates the tables and a random
 * library id in one transaction, and commits only after every book is added. For each book,
 * addBook inserts the books row, uses the new id to name the book folder, copies the file into it,
 * draws cover.jpg, and links authors, series, tags, publisher, rating, languages, comments and
 * identifiers. The item helper reuses an existing name row or inserts one, so books can share the
 * same author or tag. main attaches each key=value argument to the book named by the nearest
 * --book before it.
 */
public final class LibraryMaker {

	/** One book of the library: a file and its metadata. */
	public static final class Book {
		public final File file;
		public final Map<String, String> fields = new LinkedHashMap<>();

		public Book(File file) {
			this.file = file;
		}

		public Book set(String key, String value) {
			fields.put(key, value);
			return this;
		}

		String get(String key, String fallback) {
			String value = fields.get(key);
			return value == null || value.isEmpty() ? fallback : value;
		}
	}

	/**
	 * The schema holds tables only, with no views or triggers, unlike the desktop program's own
	 * metadata.db, which carries both.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL DEFAULT 'Unknown', sort TEXT,"
			+ " timestamp TIMESTAMP, pubdate TIMESTAMP, series_index REAL NOT NULL DEFAULT 1.0, author_sort TEXT,"
			+ " isbn TEXT DEFAULT '', lccn TEXT DEFAULT '', path TEXT NOT NULL DEFAULT '', flags INTEGER NOT NULL DEFAULT 1,"
			+ " uuid TEXT, has_cover BOOL DEFAULT 0, last_modified TIMESTAMP)",
		"CREATE TABLE authors (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE, link TEXT NOT NULL DEFAULT '', UNIQUE(name))",
		"CREATE TABLE books_authors_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, author INTEGER NOT NULL, UNIQUE(book, author))",
		"CREATE TABLE series (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE, UNIQUE (name))",
		"CREATE TABLE books_series_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, series INTEGER NOT NULL, UNIQUE(book))",
		"CREATE TABLE tags (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, UNIQUE (name))",
		"CREATE TABLE books_tags_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, tag INTEGER NOT NULL, UNIQUE(book, tag))",
		"CREATE TABLE publishers (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE, UNIQUE(name))",
		"CREATE TABLE books_publishers_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, publisher INTEGER NOT NULL, UNIQUE(book))",
		"CREATE TABLE ratings (id INTEGER PRIMARY KEY, rating INTEGER CHECK(rating > -1 AND rating < 11), UNIQUE (rating))",
		"CREATE TABLE books_ratings_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, rating INTEGER NOT NULL, UNIQUE(book, rating))",
		"CREATE TABLE languages (id INTEGER PRIMARY KEY, lang_code TEXT NOT NULL COLLATE NOCASE, UNIQUE(lang_code))",
		"CREATE TABLE books_languages_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, lang_code INTEGER NOT NULL,"
			+ " item_order INTEGER NOT NULL DEFAULT 0, UNIQUE(book, lang_code))",
		"CREATE TABLE comments (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, text TEXT NOT NULL COLLATE NOCASE, UNIQUE(book))",
		"CREATE TABLE identifiers (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, type TEXT NOT NULL DEFAULT 'isbn' COLLATE NOCASE,"
			+ " val TEXT NOT NULL COLLATE NOCASE, UNIQUE(book, type))",
		"CREATE TABLE data (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, format TEXT NOT NULL COLLATE NOCASE,"
			+ " uncompressed_size INTEGER NOT NULL, name TEXT NOT NULL, UNIQUE(book, format))",
		"CREATE TABLE custom_columns (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT NOT NULL, name TEXT NOT NULL,"
			+ " datatype TEXT NOT NULL, mark_for_delete BOOL DEFAULT 0 NOT NULL, editable BOOL DEFAULT 1 NOT NULL,"
			+ " display TEXT DEFAULT '{}' NOT NULL, is_multiple BOOL DEFAULT 0 NOT NULL, normalized BOOL NOT NULL, UNIQUE(label))",
		"CREATE TABLE books_plugin_data (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, name TEXT NOT NULL, val TEXT NOT NULL, UNIQUE(book, name))",
		"CREATE TABLE metadata_dirtied (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, UNIQUE(book))",
		"CREATE TABLE library_id (id INTEGER PRIMARY KEY, uuid TEXT NOT NULL, UNIQUE(uuid))",
	};

	private LibraryMaker() {
	}

	/** Writes the library folder holding the given books; returns the metadata.db file. */
	public static File make(File folder, List<Book> books) throws IOException, SQLException {
		folder.mkdirs();
		File db = new File(folder, "metadata.db");
		Files.deleteIfExists(db.toPath());
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
			conn.setAutoCommit(false);
			try (Statement st = conn.createStatement()) {
				for (String sql : SCHEMA) {
					st.execute(sql);
				}
			}
			insert(conn, "INSERT INTO library_id (uuid) VALUES (?)", UUID.randomUUID().toString());
			for (Book book : books) {
				addBook(conn, folder, book);
			}
			conn.commit();
		}
		return db;
	}

	private static void addBook(Connection conn, File folder, Book book) throws IOException, SQLException {
		String fileName = book.file.getName();
		int dot = fileName.lastIndexOf('.');
		String format = dot < 0 ? "TXT" : fileName.substring(dot + 1).toUpperCase();
		String title = book.get("title", dot < 0 ? fileName : fileName.substring(0, dot));
		String[] authors = book.get("authors", "Unknown").split("\\s*&\\s*");
		String timestamp = book.get("timestamp", "2020-01-01") + " 00:00:00+00:00";
		long id = insert(conn, "INSERT INTO books (title, sort, timestamp, pubdate, series_index, author_sort, uuid, has_cover, last_modified)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?)", title, titleSort(title), timestamp,
				book.get("pubdate", "2020-01-01") + " 00:00:00+00:00", Double.valueOf(book.get("series_index", "1")),
				authorSort(authors[0]), book.get("uuid", UUID.randomUUID().toString()), timestamp);
		String path = safe(authors[0]) + "/" + safe(title) + " (" + id + ")";
		String name = safe(title) + " - " + safe(authors[0]);
		File dir = new File(folder, path);
		dir.mkdirs();
		Files.copy(book.file.toPath(), new File(dir, name + "." + format.toLowerCase()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The cover is a flat 60 by 90 block of one colour, taken from the cover key or derived
		// from the book id, not the book's own cover image as the desktop program would use.
		BufferedImage cover = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(book.get("cover", Integer.toHexString(0x204080 + (int) (id * 0x1f3d5b) & 0xffffff)), 16);
		for (int x = 0; x < cover.getWidth(); x++) {
			for (int y = 0; y < cover.getHeight(); y++) {
				cover.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(cover, "jpg", new File(dir, "cover.jpg"));
		update(conn, "UPDATE books SET path = ? WHERE id = ?", path, id);
		insert(conn, "INSERT INTO data (book, format, uncompressed_size, name) VALUES (?, ?, ?, ?)", id, format, book.file.length(), name);
		for (String author : authors) {
			long authorId = item(conn, "authors", "name", author, "INSERT INTO authors (name, sort) VALUES (?, ?)", author, authorSort(author));
			insert(conn, "INSERT INTO books_authors_link (book, author) VALUES (?, ?)", id, authorId);
		}
		String series = book.get("series", null);
		if (series != null) {
			long seriesId = item(conn, "series", "name", series, "INSERT INTO series (name, sort) VALUES (?, ?)", series, titleSort(series));
			insert(conn, "INSERT INTO books_series_link (book, series) VALUES (?, ?)", id, seriesId);
		}
		for (String tag : list(book.get("tags", ""))) {
			long tagId = item(conn, "tags", "name", tag, "INSERT INTO tags (name) VALUES (?)", tag);
			insert(conn, "INSERT INTO books_tags_link (book, tag) VALUES (?, ?)", id, tagId);
		}
		String publisher = book.get("publisher", null);
		if (publisher != null) {
			long publisherId = item(conn, "publishers", "name", publisher, "INSERT INTO publishers (name, sort) VALUES (?, ?)", publisher, publisher);
			insert(conn, "INSERT INTO books_publishers_link (book, publisher) VALUES (?, ?)", id, publisherId);
		}
		String rating = book.get("rating", null);
		if (rating != null) {
			int value = Integer.parseInt(rating);
			long ratingId = item(conn, "ratings", "rating", value, "INSERT INTO ratings (rating) VALUES (?)", value);
			insert(conn, "INSERT INTO books_ratings_link (book, rating) VALUES (?, ?)", id, ratingId);
		}
		int order = 0;
		for (String lang : list(book.get("languages", ""))) {
			long langId = item(conn, "languages", "lang_code", lang, "INSERT INTO languages (lang_code) VALUES (?)", lang);
			insert(conn, "INSERT INTO books_languages_link (book, lang_code, item_order) VALUES (?, ?, ?)", id, langId, order++);
		}
		String comments = book.get("comments", null);
		if (comments != null) {
			insert(conn, "INSERT INTO comments (book, text) VALUES (?, ?)", id, comments);
		}
		for (String identifier : list(book.get("identifiers", ""))) {
			int colon = identifier.indexOf(':');
			insert(conn, "INSERT INTO identifiers (book, type, val) VALUES (?, ?, ?)", id, identifier.substring(0, colon), identifier.substring(colon + 1));
		}
	}

	private static List<String> list(String value) {
		List<String> items = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static long item(Connection conn, String table, String column, Object value, String insertSql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM " + table + " WHERE " + column + " = ?")) {
			ps.setObject(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		}
		return insert(conn, insertSql, args);
	}

	private static long insert(Connection conn, String sql, Object... args) throws SQLException {
		update(conn, sql, args);
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
			return rs.getLong(1);
		}
	}

	private static void update(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	private static String titleSort(String title) {
		for (String article : new String[] {"The ", "A ", "An "}) {
			if (title.startsWith(article)) {
				return title.substring(article.length()) + ", " + article.trim();
			}
		}
		return title;
	}

	private static String authorSort(String author) {
		int space = author.lastIndexOf(' ');
		return space < 0 ? author : author.substring(space + 1) + ", " + author.substring(0, space);
	}

	private static String safe(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3 || !"--book".equals(args[1])) {
			System.err.println("usage: LibraryMaker OUT_FOLDER --book FILE [key=value ...] [--book FILE ...]");
			System.exit(2);
		}
		List<Book> books = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			if ("--book".equals(args[i])) {
				books.add(new Book(new File(args[++i])));
			} else {
				int eq = args[i].indexOf('=');
				books.get(books.size() - 1).set(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		System.out.println(make(new File(args[0]), books));
	}
}
