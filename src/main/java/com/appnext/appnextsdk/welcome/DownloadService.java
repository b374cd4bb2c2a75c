/*
 * An IntentService that keeps a list of packages and, on a 10-second main-thread poll, detects
 * when each becomes installed, reports it through the caller's ResultReceiver and launches it.
 * Intents whose added_info is 8348 only queue the package; other intents first download a URL to a
 * file path while sending length and progress updates, then mark a queued package as downloaded or
 * queue it. enqueue creates the list and the handler on first use, and the poll keeps rescheduling
 * itself.
 */
package com.appnext.appnextsdk.welcome;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("WorldReadableFiles")
public class DownloadService extends IntentService {

	private final IBinder binder = new LocalBinder();
	
	private CopyOnWriteArrayList<DownloadItem> items;
	private Handler handler;
	
	public DownloadService() {
		super("DownloadService");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// This is the value AppnextWelcome sets; such intents carry no URL and skip the download.
		if (intent.getIntExtra("added_info", 0) == 8348) {
			this.enqueue(intent.getStringExtra("package"),
						intent.getStringExtra("guid"),
						intent.getParcelableExtra("receiver"),
						intent.getStringExtra("isApk"),
						"");
		} else {			
			String urlToDownload = intent.getStringExtra("url");
			ResultReceiver receiver = intent.getParcelableExtra("receiver");

			Bundle progressInit = new Bundle();
			// A length of 70 is sent before the real size is known.
			progressInit.putInt("len", 70);
			receiver.send(8345, progressInit);
		
			try {
				URL url = new URL(urlToDownload);
				URLConnection connection = url.openConnection();
				connection.connect();
			
				// getContentLength returns -1 when the size is unknown, and -1/1024 truncates to
				// 0, so len is 0 in that case.
				final int fileLength = connection.getContentLength();
				Bundle lenData = new Bundle();
				lenData.putInt("len", fileLength/1024);
				receiver.send(8345, lenData);
				
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				
				// Creates an empty file named after the package in the app's own files, separate
				// from the output path taken from the location extra.
				FileOutputStream createStream = openFileOutput(intent.getStringExtra("package") + ".apk", Context.MODE_WORLD_READABLE);
				createStream.write("".getBytes());
				createStream.close();
				
				OutputStream output = new FileOutputStream(intent.getStringExtra("location"));

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				
				// After each chunk, progress and length in KB are sent, e.g. after 3,000 bytes of
				// a 10,240-byte file the receiver gets progress 2 and len 10.
				while ((count = input.read(data)) != -1) {
					total += count;
					Bundle progressData = new Bundle();
					progressData.putInt("progress", (int) (total/1024));
					progressData.putInt("len", fileLength/1024);
					receiver.send(8344, progressData);
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
			} catch (Exception e) {
				// On any failure the receiver gets a failure code and the whole service is
				// stopped.
				e.printStackTrace();
				receiver.send(8347, new Bundle());
				this.stopSelf();
				return;
			}
			
			// With this added_info value the package is only marked downloaded; otherwise it is
			// queued along with its zone.
			if (intent.getIntExtra("added_info", 0) == 8349) {
				this.markDownloaded(intent.getStringExtra("package"));
			} else {
				this.enqueue(intent.getStringExtra("package"),
							intent.getStringExtra("guid"),
							receiver,
							intent.getStringExtra("isApk"),
							intent.getStringExtra("zone"));	
			}
		}
	}
	
	private void markDownloaded(String packageId) {
		if (this.items != null) {
			for (DownloadItem item : this.items) {
				if (packageId.equals(item.packageName)) {
					item.isApk = "1";
					return;
				}
			}
		}
	}
	
	public void enqueue(String packageId, String guid,
							ResultReceiver receiver, String isApk, String zone) {
		// Packages already in the list are ignored, so the first guid and receiver for a package
		// are the ones kept.
		if (!this.isQueued(packageId)) {
			if (this.items == null) {
				this.items = new CopyOnWriteArrayList<DownloadItem>();
			}
		
			DownloadItem item = new DownloadItem();
			item.guid = guid;
			item.packageName = packageId;
			item.receiver = receiver;
			item.isApk = isApk;
			item.zone = zone;
			
			this.items.add(item);
			
			// The poll starts once, on the first enqueue, on the main looper so it keeps running
			// after onHandleIntent returns.
			if (this.handler == null) {
				this.handler = new Handler(Looper.getMainLooper());
				this.handler.postDelayed(this.pollRunnable, 10000);
			}
			
			Log.v("WelcomeSDK", "Package added: " + item.packageName);
		}
	}
	
	private boolean isQueued(String packageId) {
		if (this.items != null) {
			for (DownloadItem item : this.items) {
				if (packageId.equals(item.packageName)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public class LocalBinder extends Binder {
		public DownloadService getService() {
            return DownloadService.this;
        }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	/**
	 * notified ensures each package is reported and launched at most once.
	 */
	private class DownloadItem {
		String packageName;
		boolean notified = false;
		String guid;
		String isApk;
		String zone;
		ResultReceiver receiver;
	}
	
	private boolean isInstalled(String packageName) {
		PackageManager pm = this.getPackageManager();
		boolean installed = false;
		
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
				
		return installed;
	}
	
	private Runnable pollRunnable = new Runnable() {
		
		@Override
		public void run() {
			// CopyOnWriteArrayList lets enqueue add items while this loop walks a snapshot.
			for (DownloadItem item : DownloadService.this.items) {
				if (!item.notified) {
					if (DownloadService.this.isInstalled(item.packageName)) {
						item.notified = true;
						Bundle data = new Bundle();
						data.putString("guid", item.guid);
						data.putString("zone", item.zone);
						data.putString("isApk", item.isApk);
						// Sends guid, zone and isApk to the receiver that queued the package, then
						// opens the app if it has a launch intent.
						item.receiver.send(8346, data);
						
						Intent i = DownloadService.this.getPackageManager()
								.getLaunchIntentForPackage(item.packageName);
						if (i != null) {
							DownloadService.this.startActivity(i);
						}
					} 
				} 
			}
			
			// Reschedules itself every 10 seconds, with no stop condition here.
			DownloadService.this.handler.postDelayed(this, 10000);
		}
	};
}
