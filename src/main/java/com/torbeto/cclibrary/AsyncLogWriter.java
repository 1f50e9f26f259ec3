package com.torbeto.cclibrary;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Base of the log files (DebugLogWriter, AutoConnectionLog). Lines are stamped with the time of the
 * call and appended to the log file on one background thread, so callers never wait on the disk.
 * When the file grows past getMaxLength() its last getTruncatedLength() bytes, from a line start,
 * are copied to the truncated (.tmp) file, which then replaces the log file.
 */
public abstract class AsyncLogWriter {

	private final Context context;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncLogWriter");
			// The writer must not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	});

	public AsyncLogWriter(Context context) {
		this.context = context;
	}

	protected abstract SimpleDateFormat getDateFormat();

	protected abstract String getLogFileName();

	protected abstract String getTruncatedFileName();

	protected abstract int getMaxLength();

	protected abstract int getTruncatedLength();

	private File getLogDirectory() {
		// External app storage lets a mail app read the attached debug log; internal storage is
		// the fallback when none is mounted.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir;
	}

	public File getLogFile() {
		return new File(getLogDirectory(), getLogFileName());
	}

	public void log(final String msg, final Throwable e) {
		final long when = System.currentTimeMillis();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				write(when, msg, e);
			}
		});
	}

	/**
	 * Waits (at most a few seconds) until the lines logged so far are in the file.
	 */
	public void flush() {
		Future<?> done = executor.submit(new Runnable() {
			@Override
			public void run() {
			}
		});
		try {
			done.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			// nothing more can be done
		}
	}

	public void clear() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				getLogFile().delete();
			}
		});
	}

	private void write(long when, String msg, Throwable e) {
		StringBuilder line = new StringBuilder();
		line.append(getDateFormat().format(new Date(when))).append(' ').append(msg).append('\n');
		if (e != null) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			line.append(trace.toString());
		}
		File file = getLogFile();
		Writer out = null;
		try {
			file.getParentFile().mkdirs();
			out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			out.write(line.toString());
		} catch (IOException ex) {
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
		if (file.length() > getMaxLength()) {
			truncate(file);
		}
	}

	private void truncate(File file) {
		File tmp = new File(file.getParentFile(), getTruncatedFileName());
		RandomAccessFile in = null;
		FileOutputStream out = null;
		try {
			in = new RandomAccessFile(file, "r");
			long length = in.length();
			int keep = (int) Math.min(length, getTruncatedLength());
			byte[] tail = new byte[keep];
			in.seek(length - keep);
			in.readFully(tail);
			in.close();
			in = null;
			// Start at the first whole line of the kept part.
			int start = 0;
			if (keep < length) {
				while (start < keep && tail[start] != '\n') {
					start++;
				}
				if (start < keep) {
					start++;
				}
			}
			out = new FileOutputStream(tmp);
			out.write(tail, start, keep - start);
			out.close();
			out = null;
			if (!tmp.renameTo(file)) {
				file.delete();
				tmp.renameTo(file);
			}
		} catch (IOException ex) {
			tmp.delete();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				// ignore
			}
		}
	}
}
