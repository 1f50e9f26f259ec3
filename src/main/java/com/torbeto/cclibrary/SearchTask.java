/*
 * Runs a book search in the background and hands the matching list to either the cloud or the
 * local book database. start replaces the single static current task, onPreExecute shows a
 * cancellable progress dialog, and doInBackground either passes a direct query straight to the
 * database or parses the text with QueryParser into a tree of QueryNode leaves holding SearchTerm
 * objects. For a parsed query, a BookFeeder thread pushes every book through a three-slot queue
 * and the background loop tests each book's custom columns against the terms, stopping at an end
 * marker book with a negative key. finishSearch then stores the results and clears current, while
 * setActivity and detach let the running task follow activity changes.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Cloud.CloudActivity;
import com.torbeto.cclibrary.Cloud.CloudBookData;
import com.torbeto.cclibrary.Cloud.CloudDatabase;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Performs book search on an AsyncTask
 *
 */
public class SearchTask extends AsyncTask<String, Integer, BookList> {
    /**
     * The one task that setActivity, detach and start act on; start overwrites it, and a task
     * clears it only while it is still the current one, so an older task finishing late can't
     * clear a newer search.
     */
    private static SearchTask current;
    /**
     * Used for dialogs and toasts and to choose a cloud search; null while detached, in which case
     * no progress dialog is shown.
     */
    private Activity activity;
    /**
     * When true, the query text goes straight to the database's searchBooks, and the parser only
     * has to accept a leading expression rather than the whole text.
     */
    private boolean directQuery;
    private String searchText;
    private ProgressDialog progressDialog;
    /**
     * Set by QueryParser (emptied at the start, or a query error) or by a failed book test in
     * doInBackground; finishSearch shows it as a long toast when it isn't empty.
     */
    private String errorMessage;

    private SearchTask(Activity a, String search, boolean direct) {
        activity = a;
        directQuery = direct;
        searchText = search;
    }

    /**
     * Changes the current activity
     * @param a  new activity
     */
    public static void setActivity(Activity a) {
        // Only affects a running search; the next progress update re-creates the dialog on the new
        // activity.
        if (current != null)
            current.activity = a;
    }

    /**
     * Detaches the currently running search from any containing activity.
     */
    public static void detach() {
        if (current != null) {
            current.activity = null;
            // The dialog may already be null or gone, so any failure of dismiss is ignored.
            try { current.progressDialog.dismiss(); } catch (Exception e) {};
            current.progressDialog = null;
        }
    }

    /**
     * Creates and runs a new search
     * @param a             activity
     * @param searchText    search text
     * @param direct        direct query?
     */
    public static void start(Activity a, String searchText, boolean direct) {
        // The previous task isn't cancelled here; it keeps running but is no longer reached by
        // setActivity or detach.
        current = new SearchTask(a, searchText, direct);
        // The text is also passed as the AsyncTask parameter, and doInBackground reads it from
        // words[0].
        current.execute(searchText);
    }

    protected void onPreExecute() {
        showProgressDialog();
    }

    private void showProgressDialog() {
        // With no activity there is nothing to attach the dialog to; onProgressUpdate tries again
        // on the next update.
        if (activity == null)
            return;
        progressDialog = AppUtils.createProgressDialogFromResource(activity, R.string.searcherProgressTitle);
        // Starts with a match count of zero; onProgressUpdate refreshes the count.
        progressDialog.setMessage(AppUtils.formatString(activity.getString(R.string.searcherProgressMessage), 0));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) interrupts the background thread and makes AsyncTask call
                // onCancelled instead of onPostExecute; the loop in doInBackground also polls
                // isCancelled to stop the feeder.
                cancel(true);
            }
        });
        progressDialog.show();
    }

    protected BookList doInBackground(String ... words) {
        String queryText = words[0];
        BookList books;
        QueryParser qp;

        // Direct queries are parsed too, so a syntax error stops both kinds of search.
        qp = new QueryParser(queryText);
        // An empty query or a parse error leaves no tree; returning null makes finishSearch show
        // only errorMessage, which is empty for an empty query.
        if (qp.hasNoQuery()) {
            AppUtils.log(errorMessage);
            return null;
        }

        BookList fullList;
        LocalBook b;
        JSONObject md;
        int counter;
        // The activity type picks the data source; cloud results are collected in a CloudBookData
        // so finishSearch can route them back to CloudDatabase.
        if (activity instanceof CloudActivity) {
            try {
                AppUtils.log("doing cloud search");
                books = new CloudBookData();
                CloudDatabase cdb = CloudDatabase.getInstance();
                if (directQuery) {
                    return cdb.searchBooks(queryText);
                } else
                    fullList = cdb.getAllBookIds();
            } catch (Throwable e) {
                // Any cloud failure, including one from a direct search, ends the search with no
                // results and an empty error message.
                AppUtils.logDebugException("cloud searchable", e);
                return null;
            }
        } else {
            books = new BookList();
            BookDatabase db = BookDatabase.peekInstance();
            if (directQuery) {
                // A direct local search returns the database's own list without the per-book loop.
                return db.searchBooks(queryText);
            } else
                fullList = db.getAllBooks(false);
        }

        // feed the books to the search loop from a separate thread
        queue = new ArrayBlockingQueue<SearchItem>(3);
        // The three-slot queue makes the feeder block after three books, so metadata is fetched
        // only a little ahead of the matching loop.
        BookFeeder bf = new BookFeeder(fullList);
        // As a daemon, a feeder left blocked on the queue doesn't keep the VM alive.
        bf.setDaemon(true);
        bf.start();
        AppUtils.log("starting search");
        // check each book against parsed query
        counter = 0;
        for (;;) {
            try {
                // take blocks until the feeder supplies a book; an interrupt from cancel(true)
                // lands here and ends the search.
                SearchItem si = queue.take();
                b = si.book;
                md = si.metadata;
            } catch (Throwable e) {
                bf.interrupt();
                return null;
            }

            // The feeder appends a LocalBook with key -1 after the last real book, so a negative
            // key means the list is done.
            if (b.getPrimaryKey() < 0) {
                // null item received - end of list
                AppUtils.log("ending search");
                return books;
            }
            
            // reset match terms
            qp.resetMatches();

            // check against selected columns
            try {
            	// Sets each term's matched flag from the book's custom columns; a term that
            	// throws, such as a text list compared with <, aborts the whole search with the
            	// book's title in the error.
            	qp.matchBook(b);
            } catch (Throwable e) {
                AppUtils.logDebugException("search exception", e);
                String title = "Unknown";
                try { title = b.getTitle(); } catch (Throwable ex) {};
                errorMessage = "Book " + title + ": " + e.getMessage();
                bf.interrupt();
                return null;
            }

            try {
                // Applies the parsed tree to the flags set by matchBook.
                if (qp.evaluate())
                    books.add(b);
            } catch (Throwable e) {
                AppUtils.logDebugException("search exception", e);
                String title = "Unknown";
                try { title = b.getTitle(); } catch (Throwable ex) {};
                errorMessage = "Book " + title + ": " + e.getMessage();
                bf.interrupt();
                return null;
            }

            counter++;
            // Reports on the 1st, 11th, 21st book and so on, sending books checked, total books
            // and matches so far, which onProgressUpdate uses as progress, max and message.
            if ((counter % 10) == 1)
                publishProgress(counter, fullList.size(), books.size());

            // Checked after each book so a cancel stops both this loop and the feeder.
            if (isCancelled()) {
                bf.interrupt();
                return null;
            }
        }
    }

    protected void onProgressUpdate(Integer ... items) {
        // Re-creates the dialog after detach or setActivity; with no activity it stays null and
        // the update is skipped.
        if (progressDialog == null || (!progressDialog.isShowing())) {
            showProgressDialog();
        }
        if (progressDialog != null) {
            progressDialog.setProgress(items[0]);
            progressDialog.setMax(items[1]);
            progressDialog.setMessage(AppUtils.formatString(activity.getString(R.string.searcherProgressMessage), items[2]));
        }
    }

    protected void onPostExecute(BookList items) {
        finishSearch(items);
    }

    /**
     * A cancelled search discards its results; only the dialog and references are released.
     */
    protected void onCancelled(BookList items) {
        cleanup(items);
    }

    protected void cleanup(BookList items) {
        try { progressDialog.dismiss(); } catch (Exception e) {};
        progressDialog = null;
        if (current == this)
            current = null;
        activity = null;
    }

    protected void finishSearch(BookList items) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // ignore
        }
        // Parse and per-book errors are shown even when there are no items.
        if (errorMessage != null && errorMessage.length() > 0) {
            // something went wrong
            try {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            } catch (Throwable ex) {}
        }

        if (items != null) {
            try {
                // An empty list still gets stored as the search result after the no-match toast.
                if (items.size() == 0)
                    Toast.makeText(activity, AppUtils.formatString(activity.getString(R.string.searchMatchedNothing), searchText), Toast.LENGTH_SHORT).show();

                // The result type chosen in doInBackground decides where the list goes; cloud
                // results also need the activity to be a CloudActivity for the refresh.
                if (items instanceof CloudBookData) {
                    CloudDatabase cdb = CloudDatabase.getInstance();
                    cdb.setSearchResults((CloudBookData)items);
                    ((CloudActivity)activity).refreshBookList();
                } else {
                    BookDatabase db = BookDatabase.peekInstance();
                    db.setSearchResults(items);
                    db.notifyDbChange();
                }
            } catch (Throwable e) {
                AppUtils.logDebugException("Exception setting search results", e);
                // Uses the application context because activity may already be null here.
                Toast.makeText(CCApplication.getAppContext(), R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
            }
        }

        progressDialog = null;
        if (current == this)
            current = null;
        activity = null;
    }

    /**
     * Created per search in doInBackground and shared by the feeder thread and the matching loop.
     */
    ArrayBlockingQueue<SearchItem> queue;

    /**
     * One queued book with its metadata, which the feeder reads on its own thread.
     */
    class SearchItem {
        public LocalBook book;
        public JSONObject metadata;

        public SearchItem(LocalBook bk, JSONObject je) {
            book = bk;
            metadata = je;
        }
    }

    /**
     * Producer side of the queue, running on its own thread until done or interrupted by the
     * matching loop.
     */
    class BookFeeder extends Thread {
        BookList books;
        public BookFeeder(BookList bl) {
            books = bl;
        }

        public void run() {
            try {
                for (LocalBook bk : books) {
                    // put blocks while the queue is full; an interrupt during the wait throws,
                    // skipping the end marker, but by then the loop has stopped taking.
                    queue.put(new SearchItem(bk, bk.getMetadata()));
                    // Checked after each put so an interrupt between puts also stops the feed.
                    if (this.isInterrupted())
                        break;
                }
                // fake book at end of list
                queue.put(new SearchItem(new LocalBook(-1L), null));
            } catch (Throwable e) {
                // knacked a basket on the way.  dont really care.
            }
        }
    }

    /**
     * Recursive-descent parser for the search text: or has the lowest precedence, then and
     * (written or implied by juxtaposition), then not; for example a b or not c parses as
     * or(and(a, b), not(c)), and each leaf's SearchTerm is also kept in terms.
     */
    class QueryParser {
        private String remainingQuery;
        private QueryNode root;
        /**
         * Text of the last token seen, set even by a peek, and used both as a term's raw text and
         * in error messages.
         */
        private String operatorText;
        private ArrayList<SearchTerm>   terms;

        /**
         * Token codes from nextToken; the and, or, not and term codes double as QueryNode types.
         */
        private static final int tokenAnd = 1;
        private static final int tokenOr = 2;
        private static final int tokenNot = 3;
        private static final int tokenTerm = 4;
        private static final int tokenEnd = 5;
        private static final int tokenOpen = 6;
        private static final int tokenClose = 7;
        private Pattern andPattern;
        private Pattern orPattern;
        private Pattern notPattern;
        private Pattern quotedTermPattern;
        private Pattern wordPattern;
        private HashMap<String, String> fieldMap;
        /**
         * Short field names a user may write before a colon and the column keys they stand for;
         * other prefixes are used as column keys unchanged.
         */
        private String[] fieldNames = new String[] { "author", "tag" };
        private String[] fieldKeys = new String[] { "authors", "tags" };
        private Pattern specPattern;
        /**
         * Terms that haven't yet produced a result for the current book; rebuilt by resetMatches.
         */
        private HashSet<SearchTerm> unmatchedTerms;

        public QueryParser(String query) {
            // A keyword counts only when followed by whitespace or an opening parenthesis, so
            // words such as android or order stay terms.
            andPattern = Pattern.compile("^and(\\s|\\()", Pattern.CASE_INSENSITIVE);
            orPattern = Pattern.compile("^or(\\s|\\()", Pattern.CASE_INSENSITIVE);
            notPattern = Pattern.compile("^not(\\s|\\()", Pattern.CASE_INSENSITIVE);
            // Takes a quoted phrase, with an optional unspaced prefix such as tag:, up to the
            // closing quote; group 2 keeps the rest from the next space, parenthesis or end.
            quotedTermPattern = Pattern.compile("^(\\S*?\".+?\")([ \\(\\)].*|$)", Pattern.CASE_INSENSITIVE);
            // Otherwise a term runs up to the first space or parenthesis, so tag:fiction) leaves )
            // as the rest.
            wordPattern = Pattern.compile("^(.+?)([ \\(\\)].*|$)", Pattern.CASE_INSENSITIVE);
            // Splits a term into a field before the first colon, an optional quote, an optional
            // operator, the value and the same quote again; tag:"sci fi" gives field tag, no
            // operator and value sci fi.
            specPattern = Pattern.compile("^((.*?):)?(\"?)([=~]|>=?|<=?)?(.*?)(\\3)$");
            fieldMap = new HashMap<String, String>();
            for (int i = 0; i < fieldNames.length; i++)
                fieldMap.put(fieldNames[i], fieldKeys[i]);
            operatorText = "";
            terms = new ArrayList<SearchTerm>();
            // Clears the outer task's error so only this parse's error, if any, is reported.
            errorMessage = "";
            if (query.length() > 0) {
                remainingQuery = query;
                try {
                    root = parseOr();
                    // A normal search must consume the whole text, so a stray ) fails here; a
                    // direct query only needs a valid leading expression.
                    if (!directQuery && nextToken(false) != tokenEnd)
                        throw new Exception("Search expression: unexpected \"" + operatorText + "\"");
                } catch (Throwable e) {
                    // Leaves root null, which doInBackground treats as no query, returning null so
                    // this message gets shown.
                    errorMessage = "Query error: " + e.getMessage();
                    root = null;
                }
            } else
                root = null;
        }

        private boolean hasNoQuery() {
            return root == null;
        }

        /**
         * Marks every term as unmatched before a new book is checked
         */
        public void resetMatches() {
            // A fresh set for each book so results never carry over; every flag goes back to false
            // rather than null, which the unboxing in matchBook and evaluateNode relies on.
            unmatchedTerms = new HashSet<SearchTerm>();
            for (SearchTerm s : terms) {
                s.setMatched(false);
                unmatchedTerms.add(s);
            }
        }

        private void matchFields(BookMetadata.ColumnMap cols) throws Exception {
            for (SearchTerm s : terms) {
                // Only terms with a field prefix are handled here; unfielded terms are tried
                // against every column in matchBook.
                if (s.field == null || s.field.length() == 0)
                    continue;
                if (cols.containsKey(s.field)) {
                    // see if we got a valid result
                    Boolean match = s.matches(s.field, cols.get(s.field));
                    // A null result means the column gave no answer, such as a text list with no
                    // matching entry, so the term stays unmatched.
                    if (match != null) {
                        s.setMatched(match);
                        unmatchedTerms.remove(s);
                    }
                }
            }
        }

        public void matchBook(LocalBook b) throws Exception {
            // Only the book's custom columns are searched.
            BookMetadata.ColumnMap custom = b.getCustomColumns();

            // check the fields first
            matchFields(custom);

            // Returns early once every term has a result.
            if (unmatchedTerms.size() == 0)
                return;   // no point checking any more

            for (BookMetadata.ColumnValue col : custom.values()) {
                for (SearchTerm s : terms) {
                    // An unfielded term keeps being tried on later columns until one returns true,
                    // so it matches if any column matches; a false result removes it from
                    // unmatchedTerms but not from this loop.
                    if (s.field == null && !s.matched) {
                        Boolean match = s.matches(null, col);
                        if (match != null) {
                            s.setMatched(match);
                            unmatchedTerms.remove(s);
                            continue;
                        }
                    }
                    if (unmatchedTerms.size() == 0)
                        return;  // no point checking any more
                }
            }
        }

        private Boolean evaluate() throws Exception {
            // unmatched "false" terms count as matched
            Iterator<SearchTerm> it = unmatchedTerms.iterator();
            while (it.hasNext()) {
                SearchTerm s = it.next();
                // A term whose value is the text false and that got no result, for example because
                // the book lacks that column, counts as matched; terms that did get a result keep
                // it.
                if (s.value.equals("false")) {
                    s.setMatched(true);
                    it.remove();
                }
            }
            return evaluateNode(root);
        }

        public Boolean evaluateNode(QueryNode node) throws Exception {
            if (node.type == tokenAnd) {
                // Non-short-circuit & and | evaluate both sides; each leaf reads the flag left by
                // matchBook and evaluate.
                return evaluateNode(node.left) & evaluateNode(node.right);
            } else if (node.type == tokenOr) {
                return evaluateNode(node.left) | evaluateNode(node.right);
            } else if (node.type == tokenNot) {
                return !evaluateNode(node.left);
            } else if (node.type == tokenTerm) {
                return node.term.matched;
            } else {
                throw new Exception("Unknown node in query evaluation");
            }
        }

        // convert into tokens
        private int nextToken(boolean eat) throws Exception {
            // Spaces are trimmed on every call, so a peek with eat false followed by a consume
            // sees the same token.
            remainingQuery = remainingQuery.trim();
            if (remainingQuery.length() == 0)
                return tokenEnd;
            if (remainingQuery.startsWith("(")) {
                if (eat)
                    remainingQuery = remainingQuery.substring(1);
                operatorText = "(";
                return tokenOpen;
            } else if (remainingQuery.startsWith(")")) {
                if (eat)
                    remainingQuery = remainingQuery.substring(1);
                operatorText = ")";
                return tokenClose;
            } else if (andPattern.matcher(remainingQuery).find()) {
                if (eat)
                    remainingQuery = remainingQuery.substring(3);
                operatorText = "and";
                return tokenAnd;
            } else if (orPattern.matcher(remainingQuery).find()) {
                if (eat)
                    remainingQuery = remainingQuery.substring(2);
                operatorText = "or";
                return tokenOr;
            } else if (notPattern.matcher(remainingQuery).find()) {
                if (eat)
                    remainingQuery = remainingQuery.substring(3);
                operatorText = "not";
                return tokenNot;
            } else {
                Matcher m = quotedTermPattern.matcher(remainingQuery);
                // Quoted terms are tried first so spaces inside quotes don't end the term.
                if (m.find()) {
                    operatorText = m.group(1);
                    if (eat)
                        remainingQuery = m.group(2);
                    return tokenTerm;
                }

                m = wordPattern.matcher(remainingQuery);
                if (m.find()) {
                    operatorText = m.group(1);
                    if (eat)
                        remainingQuery = m.group(2);
                    return tokenTerm;
                }
            }

            throw new Exception("Search expression cannot be understood");
        }

        // parse nodes
        private QueryNode parseOr() throws Exception {
            // Left-associative: a or b or c becomes or(or(a, b), c).
            QueryNode node = parseAnd();
            while (nextToken(false) == tokenOr) {
                nextToken(true);
                QueryNode rhs = parseAnd();
                node = new QueryNode(tokenOr, node, rhs, null);
            }
            return node;
        }

        private QueryNode parseAnd() throws Exception {
            QueryNode node = parsePrimary();
            for (;;) {
                int token = nextToken(false);
                // A term, "(" or not that follows without an explicit and is joined by an
                // implicit and.
                if (token != tokenAnd && token != tokenTerm && token != tokenOpen && token != tokenNot)
                    return node;
                // An explicit and gets consumed; in the implicit case the token is left for
                // parsePrimary.
                if (token == tokenAnd)
                    nextToken(true);
                QueryNode rhs = parsePrimary();
                node = new QueryNode(tokenAnd, node, rhs, null);
            }
        }

        private QueryNode parsePrimary() throws Exception {
            QueryNode n;
            if (nextToken(false) == tokenOpen) {
                nextToken(true);
                n = parseOr();
                // Consumes whatever token follows the inner expression, then requires it to be ).
                if (nextToken(true) == tokenClose)
                    return n;
                throw new Exception("Search expression: closing parenthesis expected");
            }
            int tx = nextToken(true);
            if (tx == tokenNot) {
                // not applies to one primary, so not a b becomes and(not(a), b).
                return new QueryNode(tokenNot, parsePrimary(), null, null);
            } else if (tx == tokenTerm) {
                String term = operatorText;

                Matcher m = specPattern.matcher(term);
                if (m.find()) {
                    String field = m.group(2);
                    // Only author and tag are rewritten; the resulting key is looked up directly
                    // in the custom column map by matchFields.
                    if (field != null && fieldMap.containsKey(field))
                        field = fieldMap.get(field);
                    String op = m.group(4);
                    String value = m.group(5);
                    SearchTerm st = new SearchTerm(field, op, value);
                    QueryNode node = new QueryNode(tokenTerm, null, null, st);
                    // Each leaf's term is also listed in terms so resetMatches and matchBook reach
                    // it without walking the tree.
                    terms.add(st);
                    return node;
                } else {
                    throw new Exception("search value specification $t not understood");
                }
            } else {
                throw new Exception("Search expression: value specification expected, instead found \"" + operatorText + "\"");
            }
        }
    }

    /**
     * left holds the operand of not, left and right those of and or or, and term is set only for
     * leaves.
     */
    class QueryNode {
        private int type;
        private QueryNode left;
        private QueryNode right;
        private SearchTerm term;

        public QueryNode(int t, QueryNode l, QueryNode r, SearchTerm term) {
            type = t;
            left = l;
            right = r;
            this.term = term;
        }
    }

    class SearchTerm {
        public String field;
        /**
         * 0 no operator (substring), 1 =, 2 <, 3 >, 4 <=, 5 >=, 6 ~ (regular expression).
         */
        public int matchType;
        public String value;
        /**
         * Parsed from value on the first numeric comparison and reused for later books.
         */
        public Double numericValue;
        /**
         * Null until resetMatches; then the per-book result read by evaluateNode.
         */
        public Boolean matched;
        /**
         * Compiled on first use with ~ and reused for every later book.
         */
        private Pattern regex;
        private String operator;

        public SearchTerm(String field, String op, String value) {
			this.field = field;
            operator = op;
            if (op == null)
                matchType = 0;
            else if (op.equals("="))
                matchType = 1;
            else if (op.equals("<"))
                matchType = 2;
            else if (op.equals(">"))
                matchType = 3;
            else if (op.equals("<="))
                matchType = 4;
            else if (op.equals(">="))
                matchType = 5;
            else if (op.equals("~"))
                matchType = 6;
            this.value = value;
            this.matched = null;
            this.numericValue = null;
		}

        public void setMatched(Boolean value) {
            matched = value;
        }

        private Boolean matchValue(BookMetadata.ColumnValue col) throws Exception {
            // Kind 1 is a list of text values, 2 is compared as a number and then as text, 3 as
            // text by prefix; other kinds give no result.
            switch (col.kind) {
                case 1:
                    // list of text values
                    for (String tag : col.values) {
                        tag = tag.toLowerCase();
                        // true and false test only the first entry, ignoring the operator: true
                        // matches a non-empty first entry, false an empty one.
                        if (value.equals("true"))
                            return (tag.length() > 0);
                        else if (value.equals("false"))
                            return (tag.length() == 0);

                        switch(matchType) {
                            case 0:
                                // With no operator, the lowercased value only has to occur within
                                // the entry.
                                if (tag.contains(value.toLowerCase()))
                                    return true;
                                break;
                            case 1:
                                if (tag.equalsIgnoreCase(value))
                                    return true;
                                break;
                            case 6:
                                if (regex == null)
                                    regex = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
                                if (regex.matcher(tag).find())
                                    return true;
                                break;
                            default:
                                // Ordering operators aren't allowed on text lists, and the
                                // exception aborts the search.
                                throw new Exception(AppUtils.formatString("Found illegal match type \"%s\" when comparing text", operator));
                        }
                    }
                    // No entry matched, or the list is empty: null rather than false, so the term
                    // stays unmatched for this column.
                    return null;
                case 2:
                    // Numeric and prefix comparisons run only for terms with a field, so unfielded
                    // terms never match kind 2 or 3 columns.
                    if (field != null) {
                        // test for numeric match
                        try {
                            if (numericValue == null) {
                                try {
                                    // convert the comparison value
                                    numericValue = Double.parseDouble(value);
                                } catch (Throwable e) {
                                    // Thrown inside the outer try, so a non-numeric value such as
                                    // abc is logged and the comparison falls through to the text
                                    // test below, on every book.
                                    throw new Exception(AppUtils.formatString("The test value \"%s\" is not a valid number", value));
                                }
                            }
                            switch (matchType) {
                                case 0:
                                case 1:
                                    // No operator and = both mean exact equality; ~ matches no
                                    // case here or below and ends with null.
                                    return col.number.doubleValue() == numericValue.doubleValue();
                                case 2:
                                    return col.number < numericValue;
                                case 3:
                                    return col.number > numericValue;
                                case 4:
                                    return col.number <= numericValue;
                                case 5:
                                    return col.number >= numericValue;
                            }
                        } catch (Throwable e) {
                            AppUtils.logDebugException("Searching exception comparing numbers", e);
                        }
                    }
                    // no numeric result - fall through to the text comparison
                case 3:
                    if (field != null) {
                        try {
                            // test for text date spec
                            switch (matchType) {
                                case 0:
                                case 1:
                                    // Compares only the first value.length() characters of the
                                    // column text: value abc matches text abcdef, and <abd is true
                                    // because abc sorts before abd.
                                    return col.text.substring(0, value.length()).startsWith(value);
                                case 2:
                                    return col.text.substring(0, value.length()).compareTo(value) < 0;
                                case 3:
                                    return col.text.substring(0, value.length()).compareTo(value) > 0;
                                case 4:
                                    return col.text.substring(0, value.length()).compareTo(value) <= 0;
                                case 5:
                                    return col.text.substring(0, value.length()).compareTo(value) >= 0;
                            }
                        } catch (Throwable e) {
                            // Column text shorter than the value makes substring throw; that is
                            // caught here and the term gets no result.
                            AppUtils.logDebugException("Searching exception comparing dates", e);
                        }
                    }
                    return null;
                default:
                    return null;
            }
        }

        public Boolean matches(String col, BookMetadata.ColumnValue obj) throws Exception {
            // A missing column value is a definite false.
            if (obj == null)
                return false;
            // A fielded term answers false for any other column; matchBook passes null as col for
            // unfielded tests.
            if (field != null) {
                // restricted to a field - so this must be it
                if (field.equals(col))
                    return matchValue(obj);
                else
                    return false;
            } else {
                return matchValue(obj);
            }
        }
    }
}
