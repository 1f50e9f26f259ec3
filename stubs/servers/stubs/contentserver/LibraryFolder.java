// Part of the replacement content server (see ContentServer): reads a desktop-style library folder
// (metadata.db with its tables books, authors, series, tags, publishers, ratings, languages, the
// books_*_link tables, comments, identifiers and data; book files at <books.path>/<data.name>.<fmt>;
// covers at <books.path>/cover.jpg) into plain objects. Every call of load() reads the folder
// afresh, so each answer of the server is computed from the folder as it is at that moment.
// It needs an SQLite JDBC driver (org.xerial:sqlite-jdbc) on the class path at run time.
package stubs.contentserver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LibraryFolder {

    /** A value of one of the category tables (authors, series, tags, publishers, ratings, languages). */
    public static final class Item {
        public final long id;
        public final String name;
        public final String sort;

        Item(long id, String name, String sort) {
            this.id = id;
            this.name = name;
            this.sort = sort == null ? name : sort;
        }
    }

    /** One row of the data table: a format file of a book. */
    public static final class Format {
        public final String format;
        public final String name;
        public final long size;

        Format(String format, String name, long size) {
            this.format = format;
            this.name = name;
            this.size = size;
        }

        /** The extension in lower case, as the app names formats ("epub"). */
        public String ext() {
            return format.toLowerCase();
        }
    }

    /** One book with everything the feeds and the book JSON show. */
    public static final class Book {
        public long id;
        public String title;
        public String sort;
        public String timestamp;
        public String pubdate;
        public String lastModified;
        public double seriesIndex;
        public String authorSort;
        public String path;
        public String uuid;
        public boolean hasCover;
        public final List<Item> authors = new ArrayList<>();
        public Item series;
        public final List<Item> tags = new ArrayList<>();
        public Item publisher;
        public Item rating;
        public final List<Item> languages = new ArrayList<>();
        public String comments;
        public final Map<String, String> identifiers = new TreeMap<>();
        public final List<Format> formats = new ArrayList<>();
        /** author name -> link, from authors.link. */
        public final Map<String, String> authorLinks = new LinkedHashMap<>();

        /** The items of one category field (authors, series, tags, publisher, rating, languages). */
        public List<Item> itemsOf(String field) {
            List<Item> out = new ArrayList<>();
            switch (field) {
                case "authors": out.addAll(authors); break;
                case "tags": out.addAll(tags); break;
                case "languages": out.addAll(languages); break;
                case "series": if (series != null) out.add(series); break;
                case "publisher": if (publisher != null) out.add(publisher); break;
                case "rating": if (rating != null) out.add(rating); break;
                default: break;
            }
            return out;
        }

        public String authorNames() {
            StringBuilder sb = new StringBuilder();
            for (Item a : authors) {
                if (sb.length() > 0) sb.append(" & ");
                sb.append(a.name);
            }
            return sb.toString();
        }
    }

    /** The category fields the server browses, with the table that holds their values. */
    public static final String[][] CATEGORIES = {
            // field, table, value column, sort column, link table, link column
            {"authors", "authors", "name", "sort", "books_authors_link", "author"},
            {"series", "series", "name", "sort", "books_series_link", "series"},
            {"tags", "tags", "name", "name", "books_tags_link", "tag"},
            {"publisher", "publishers", "name", "sort", "books_publishers_link", "publisher"},
            {"rating", "ratings", "rating", "rating", "books_ratings_link", "rating"},
            {"languages", "languages", "lang_code", "lang_code", "books_languages_link", "lang_code"},
    };

    private final File folder;
    private final String id;

    public LibraryFolder(File folder) {
        this.folder = folder;
        this.id = folder.getName().replaceAll("[^A-Za-z0-9]", "_");
    }

    /** The library id used in library_id and the ajax paths: the folder name with non-alphanumerics as "_". */
    public String getId() {
        return id;
    }

    /** The library's name shown in the app's library menu: the folder name. */
    public String getName() {
        return folder.getName();
    }

    public File getFolder() {
        return folder;
    }

    /** The file of one format of a book, or null when the data table has no such format. */
    public File formatFile(Book book, String ext) {
        for (Format f : book.formats) {
            if (f.ext().equals(ext.toLowerCase())) {
                return new File(new File(folder, book.path), f.name + "." + f.ext());
            }
        }
        return null;
    }

    public File coverFile(Book book) {
        return new File(new File(folder, book.path), "cover.jpg");
    }

    private Connection open() throws SQLException {
        File db = new File(folder, "metadata.db");
        if (!db.isFile()) {
            throw new SQLException("no metadata.db in " + folder);
        }
        try {
            // registers the driver through this class's own loader, so DriverManager accepts it
            // also where a test framework loads these classes apart from the system class loader
            Class.forName("org.sqlite.JDBC", true, LibraryFolder.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new SQLException("org.xerial:sqlite-jdbc is not on the class path", e);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
    }

    /** Reads all books of the library, ordered by id. */
    public List<Book> load() throws SQLException {
        Map<Long, Book> books = new LinkedHashMap<>();
        try (Connection c = open()) {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT id, title, sort, timestamp, pubdate, series_index, author_sort, path, uuid, has_cover, last_modified FROM books ORDER BY id");
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Book b = new Book();
                    b.id = rs.getLong(1);
                    b.title = rs.getString(2);
                    b.sort = rs.getString(3) == null ? b.title : rs.getString(3);
                    b.timestamp = rs.getString(4);
                    b.pubdate = rs.getString(5);
                    b.seriesIndex = rs.getDouble(6);
                    b.authorSort = rs.getString(7);
                    b.path = rs.getString(8);
                    b.uuid = rs.getString(9);
                    b.hasCover = rs.getInt(10) != 0;
                    b.lastModified = rs.getString(11);
                    books.put(b.id, b);
                }
            }
            for (String[] cat : CATEGORIES) {
                String q = "SELECT l.book, t.id, t." + cat[2] + ", t." + cat[3]
                        + (cat[0].equals("authors") ? ", t.link" : "")
                        + " FROM " + cat[4] + " l JOIN " + cat[1] + " t ON t.id = l." + cat[5]
                        + (cat[0].equals("languages") ? " ORDER BY l.book, l.item_order" : " ORDER BY l.book, l.id");
                try (PreparedStatement st = c.prepareStatement(q); ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        Book b = books.get(rs.getLong(1));
                        if (b == null) continue;
                        Item item = new Item(rs.getLong(2), rs.getString(3), rs.getString(4));
                        switch (cat[0]) {
                            case "authors":
                                b.authors.add(item);
                                b.authorLinks.put(item.name, rs.getString(5) == null ? "" : rs.getString(5));
                                break;
                            case "series": b.series = item; break;
                            case "tags": b.tags.add(item); break;
                            case "publisher": b.publisher = item; break;
                            case "rating": b.rating = item; break;
                            case "languages": b.languages.add(item); break;
                            default: break;
                        }
                    }
                }
            }
            try (PreparedStatement st = c.prepareStatement("SELECT book, text FROM comments");
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Book b = books.get(rs.getLong(1));
                    if (b != null) b.comments = rs.getString(2);
                }
            }
            try (PreparedStatement st = c.prepareStatement("SELECT book, type, val FROM identifiers ORDER BY id");
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Book b = books.get(rs.getLong(1));
                    if (b != null) b.identifiers.put(rs.getString(2), rs.getString(3));
                }
            }
            try (PreparedStatement st = c.prepareStatement("SELECT book, format, name, uncompressed_size FROM data ORDER BY id");
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Book b = books.get(rs.getLong(1));
                    if (b != null) b.formats.add(new Format(rs.getString(2), rs.getString(3), rs.getLong(4)));
                }
            }
        }
        return new ArrayList<>(books.values());
    }
}
