/*
 * Tails charon.log in the app files directory and, when a line reports a newly installed virtual
 * IP, saves that address to preferences and broadcasts an intent. A background thread reads lines
 * from mReader and batches them until end of file. Each batch is posted to a Handler on the
 * constructing thread for scanning. A FileObserver on the directory restarts the reader when the
 * log is created, deleted or shrinks, and posts that restart to the same Handler. restart() stops
 * the old thread before replacing mReader, because run() reads that field.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.strongswan.android.logic.StrongSwanApplication;

public class GetLocalIPLogTask extends ArrayAdapter<String>
		implements Runnable {
	private String mLogFilePath;
	private Handler mLogHandler;
	/**
	 * Volatile so the reader thread sees the write made by stop() on another thread without any
	 * locking.
	 */
	private volatile boolean mRunning;
	private BufferedReader mReader;
	private Thread mThread;
	private LogDirectoryObserver mDirectoryObserver;
	Context thisActivity;

	public GetLocalIPLogTask(Context activity) {
		super(activity, R.layout.log_list_item, R.id.log_line);
		thisActivity = activity;
		mLogFilePath = thisActivity.getFilesDir() + File.separator + "charon.log";
		// A Handler built with no arguments binds to the constructing thread's Looper, so logLines
		// batches and observer restarts run on that thread.
		mLogHandler = new Handler();
		mDirectoryObserver = new LogDirectoryObserver(thisActivity.getFilesDir().getAbsolutePath());
		mDirectoryObserver.startWatching();
		// mRunning still has its default false here, so construction starts the first reader
		// thread.
		if (!mRunning) {
			restart();
		}
	}

	public void restart() {
		if (mRunning) {
			stop();
		}
		clear();
		// If the log does not exist yet, an empty reader is used; run() then only sleeps until the
		// observer sees the file created and restarts.
		try {
			mReader = new BufferedReader(new FileReader(mLogFilePath));
		} catch (FileNotFoundException ex) {
			mReader = new BufferedReader(new StringReader(""));
		}
		mRunning = true;
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		try {
			mRunning = false;
			// The interrupt makes the one-second sleep in run() throw, which ends its loop; join
			// waits until the old thread has stopped touching mReader.
			mThread.interrupt();
			mThread.join();
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Stops watching the log directory and the reader, for good.
	 */
	public void close() {
		mDirectoryObserver.stopWatching();
		stop();
	}

	/**
	 * Scans the log lines for the installed virtual IP, stores it and
	 * broadcasts the change.
	 *
	 * @param lines
	 *            log lines
	 */
	private void logLines(final ArrayList<String> lines) {
		mLogHandler.post(new Runnable() {
			@Override
			public void run() {
				for (String line : lines) {
					if(line.contains("installing")) {
						Utilities.logI("CharonLogFenlalin: " + line);

						if(line.contains("installing new virtual")){
							try {
								// Example: "installing new virtual IP X" splits into "installing
								// new " and " X", which trims to "X"; a line without "virtual IP"
								// throws on index 1 and is caught below.
								String localip = line.split("virtual IP")[1];
								localip = localip.trim();
								ApplicationPreferences.setVPNLocalIp(StrongSwanApplication.getContext(), localip);
								Intent intent = new Intent("LocalIP.DataReceiver");
								intent.putExtra("notification", "showmac");
								StrongSwanApplication.getContext().sendBroadcast(intent);
							} catch (Exception e) {
								Utilities.logErrors("while fetching local ip and calling the broadcast receiver : " + e.getLocalizedMessage());
							}

						}
					}
				}
				Utilities.logI("Logging Lines and fetching Local IP details : lines length : " + lines.size());
			}
		});
	}

	@Override
	public void run() {
		String line;
		ArrayList<String> append = null;

		while (mRunning) {
			try {
				line = mReader.readLine();
				// At end of file readLine returns null; the pending batch is flushed, then the
				// thread waits one second before polling again for appended lines.
				if (line == null) {
					if (append != null) {
						logLines(append);
						append = null;
					}
					Thread.sleep(1000);
				} else {
					if (append == null) {
						append = new ArrayList<String>();
					}
					append.add(line);
				}
			} catch (Exception ex) {
				// Any exception, including the interrupt from stop(), ends the loop, and lines
				// read so far are still flushed below.
				break;
			}
		}
		if (append != null) {
			logLines(append);
		}
	}

	/**
	 * Observes the directory the current log is in to restart the reader if
	 * necessary.
	 */
	private class LogDirectoryObserver extends FileObserver {
		private final File mFile;
		/**
		 * Last seen file length; a smaller length later means the log was truncated, so the old
		 * reader position no longer matches the content.
		 */
		private long mSize;

		public LogDirectoryObserver(String path) {
			super(path, FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE);
			mFile = new File(mLogFilePath);
			mSize = mFile.length();
		}

		@Override
		public void onEvent(int event, String path) {
			if (path != null && path.equals("charon.log")) {
				switch (event) {

					case FileObserver.CREATE:
					case FileObserver.DELETE:
						restartLogReader();
						break;
					case FileObserver.MODIFY:
						long size = mFile.length();
						// Example: 500 bytes then 120 triggers a restart, while 500 then 800 only
						// updates mSize.
						if (size < mSize) {
							restartLogReader();
						}
						mSize = size;
						break;
				}
			}
		}

		private void restartLogReader() {
			// Posting runs restart(), which joins the reader thread, on the Handler's thread
			// instead of the observer's event thread.
			mLogHandler.post(new Runnable() {
				@Override
				public void run() {
					restart();
				}
			});
		}
	}
}
