/*
 * Downloads the songs queued in the downloads playlist one at a time, each on its own background
 * thread, while a partial wake lock keeps the device awake from onCreate to onDestroy.
 * downloadNextSong picks the first queued song not in ERROR state, marks it as starting and runs a
 * DownloadStreamTask. That task streams bytes into an incomplete file and posts progress back
 * through a Handler to the thread that constructed it. On success the file is renamed, scanned and
 * removed from the playlist, and on failure the song is marked ERROR; either way the next song
 * starts unless the service is stopped. Progress is shared through the static downloadItems map,
 * SongServiceHandler callbacks and a foreground notification.
 */
package com.belsavia.tinytunes.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.belsavia.exigolib.data.ServiceResponse;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.DownloadItem;
import com.belsavia.tinytunes.data.DownloadItemState;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

public class SongDownloadService extends Service {

	private static final int MAX_DOWNLOAD_ERRORS = 3;
	private static final String LOG_TAG = SongDownloadService.class.toString();

	public class SongDownloadServiceBinder extends Binder {
		public SongDownloadService getService() {
			return SongDownloadService.this;
		}
	}

	private final IBinder binder = new SongDownloadServiceBinder();

	/**
	 * Set only in onDestroy; the download loop and the posted completion runnable both read it, so
	 * a stopped service neither keeps writing nor starts another song.
	 */
	private boolean isStopped = false;
	
	private MainApplication app = null;
	private DataHelper dataHelper = null;
	private SettingsManager settingsManager = null;
	
	/**
	 * Optional listener; every callback below is skipped while it is null, so the service keeps
	 * downloading with no UI attached.
	 */
	private SongServiceHandler serviceHandler = null;
	
	 // This is the list of download Items, and is the crux of how download status is shared between the service and the download tab.
	public static SparseArray<DownloadItem> downloadItems = new SparseArray<DownloadItem>();
	
	// this is the guy that actually downloads the song
	private DownloadStreamTask downloadStreamTask = null;

	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager = null;
	private Intent notificationIntent = null;
	private PendingIntent contentIntent = null;

	private PowerManager.WakeLock wakeLock = null;

	private MediaScannerConnection mediaScanner = null;

	public void onCreate() {
		super.onCreate();
		
		app = (MainApplication)getApplication();
		dataHelper = app.getDataHelper();
		settingsManager = new SettingsManager(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// When a scan of a finished file completes, the playlist is reconciled against the files
		// on disk.
		mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// check out which files are in the playlist, and which aren't, and fix any discrepancies
				dataHelper.reconcileDownloadPlaylist();
			}
			
			@Override
			public void onMediaScannerConnected() {
			}
		});
		mediaScanner.connect();
		
		// clear the list of download Items
		downloadItems.clear();
        
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
		// Released in onDestroy, so the CPU stays awake for the whole time the service exists, not
		// just while bytes are moving.
		wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SongDownloadService.class.getName());
		wakeLock.acquire();
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// show the persistent notification
		createDownloadNotification();
		
		// start downloading
		downloadNextSong();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Set before the task is cancelled so the worker loop and any pending completion runnable
		// both see the stop.
		isStopped = true;

		hideDownloadNotification();
		
		// if there is a stream task going, cancel it
		if(downloadStreamTask != null && !downloadStreamTask.isCancelled()) {
			downloadStreamTask.cancel();
		}
		
		// disconnect from media scanner
		if(mediaScanner != null && mediaScanner.isConnected()) {
			mediaScanner.disconnect();
		}
		mediaScanner = null;
		
		// allow device to sleep
		if(wakeLock != null) {
			wakeLock.release();
		}
	}
	
	public void setSongServiceHandler(SongServiceHandler serviceHandler) {
		this.serviceHandler = serviceHandler;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding alone also raises the notification, but only if a song is waiting.
		createDownloadNotification();
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The super call runs onStart, which shows the notification and starts downloading.
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}
	
	public void downloadNextSong() {
		
		// A call made while a live task runs does nothing; the running task's completion will call
		// back here itself.
		if(downloadStreamTask == null || downloadStreamTask.isCancelled()) {
			Integer nextSongId = getNextSongId();
	
			if(nextSongId != null) {
				
				// The item is set to PROCESSING and the listener told before the thread starts, so
				// the UI sees the start before any progress.
				downloadStart(nextSongId);
				
				downloadStreamTask = new DownloadStreamTask(nextSongId);
				
				new Thread(downloadStreamTask).start();
				
			} else {
				// Also reached from the completion runnable after the last song, so the listener
				// hears downloadFinished once the queue has no eligible song left.
				downloadFinished();
			}
		}
	}
	
	public void cancelIfDownloading(List<Integer> songIds) {
		if(downloadStreamTask != null) {
			Integer downloadingSongId = downloadStreamTask.songId;
			
			// After cancelling, the cancelled song is chosen again unless it has left the
			// downloads playlist, because getNextSongId skips only ERROR items and a cancelled
			// item is in CANCELLED state.
			if(songIds.contains(downloadingSongId)) {
				// cancel it
				downloadStreamTask.cancel();
				
				downloadNextSong();
			}
		}
	}
	
	private Integer getNextSongId() {
		Cursor cursor = dataHelper.getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_DOWNLOADS);

		Integer nextSongId = null;
		
		while(cursor.isAfterLast() == false) {
			int songId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			
			DownloadItem item = getDownloadItem(songId);
			// getDownloadItem creates a missing item, so the null check never fails here; in
			// effect the first playlist song not in ERROR state wins.
			if(item != null && item.getState() != DownloadItemState.ERROR) {
				nextSongId = songId;
				break;
			}
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return nextSongId;
	}
	
	private DownloadItem getDownloadItem(int songId) {
		DownloadItem item = downloadItems.get(songId);
		// if item is null
		if(item == null) {
			item = new DownloadItem(songId);
			// add item to downloadItems
			downloadItems.put(songId, item);
		}
		return item;
	}
	
	private void downloadStart(int songId) {
		DownloadItem item = getDownloadItem(songId);
		if(item != null) {
			item.setState(DownloadItemState.PROCESSING);
			item.setMessage(getString(R.string.message_download_starting));
			item.setProgressPercent(0);
			item.setSecondsWaiting(0L);
			if(serviceHandler != null) {
				serviceHandler.downloadStart(item);
			}
		}
	}
	
	private void downloadProgressUpdate(int songId, int percent) {
		DownloadItem item = getDownloadItem(songId);

		// Repeated percents are dropped, so the listener and the notification are updated at most
		// once per whole percent, not once per buffer read.
		if(item != null && percent != item.getProgressPercent()) {

			item.setState(DownloadItemState.DOWNLOADING);
			item.setProgressPercent(percent);
			
			if(serviceHandler != null) {
				serviceHandler.downloadProgressUpdate(item);
			}
			// Progress is the only path that refreshes the notification with the current percent
			// and title.
			updateDownloadNotification();
		}
	}
	
	private void downloadFinished() {
		if(serviceHandler != null) {
			serviceHandler.downloadFinished();
		}
	}
	
	private void downloadCanceled(Integer songId) {
		Log.d(LOG_TAG, "Download canceled, song ID: " + songId);
		DownloadItem item = getDownloadItem(songId);
		
		if(item != null) {
			item.setState(DownloadItemState.CANCELLED);
			item.setMessage(getString(R.string.message_download_canceled));
			if(serviceHandler != null) {
				serviceHandler.downloadCancel(item); 
			}
		}
	}
	
	private void downloadComplete(Integer songId) {
		// remove item
		downloadItems.remove(songId);
		
		if(serviceHandler != null) {
			serviceHandler.downloadComplete(songId);
		}
	}
	
	private void downloadProcessing(Integer songId, String message) {
		DownloadItem item = getDownloadItem(songId);

		if(item != null) {
			item.setState(DownloadItemState.PROCESSING);
			item.setMessage(message);
			if(serviceHandler != null) {
				serviceHandler.downloadProgressUpdate(item);
			}
		}
	}
	
	private void downloadError(Integer songId, String message) {
		DownloadItem item = getDownloadItem(songId);
		
		if(item != null) {
			item.setState(DownloadItemState.ERROR);
			item.setMessage(message);
			// A failure with no message, such as a failed rename, is shown as an interrupted
			// download.
			if(message == null) {
				item.setMessage(getString(R.string.message_download_interrupted));
			}
		}
		
		if(serviceHandler != null) {
			serviceHandler.downloadError(item);
		}

		for(int i=0; i < downloadItems.size(); i++) {
			int key = downloadItems.keyAt(i);
			
			DownloadItem downloadItem = downloadItems.get(key);
			if(downloadItem.getState() == DownloadItemState.ERROR) {
			}
		}
	}

	private void markSongComplete(Integer songId) {
		dataHelper.removeFromTinyPlaylist(DataHelper.PLAYLIST_ID_DOWNLOADS, songId);
		downloadComplete(songId);
	}

	private class DownloadStreamTask implements Runnable  {
		public int songId = 0;
		public int percentComplete = 0;
		private boolean cancelled = false;
		private int fileSize = 0;
		/**
		 * Handler() binds to the Looper of the thread running the constructor, which is the thread
		 * that called downloadNextSong; every state change below runs there, not on the download
		 * thread.
		 */
		private Handler handler = new Handler();
	    /**
	     * Mirrors totalBytesRead; it is written but nothing in this class reads it.
	     */
	    private int downloadProgress = 0;

		public DownloadStreamTask(int songId) {
			super();
			this.songId = songId;
		}
		
		public boolean isCancelled() { return cancelled; }
		
		public void cancel() {
			cancelled = true;
			
			// Clearing the field here lets downloadNextSong start a replacement at once, while
			// this thread is still finishing its current read.
			downloadStreamTask = null;
			
			downloadCanceled(songId);
		}
		
	    private void postExecute(final ServiceResponse result) {
	    	// Cleared before posting so the downloadNextSong call inside the posted runnable sees
	    	// no active task and can start the next one. A cancelled task was cleared already and
	    	// leaves the field to the task that took its place.
	    	if(downloadStreamTask == this) {
	    		downloadStreamTask = null;
	    	}
	    	
	    	// do stuff on ui thread
	    	handler.post(new Runnable() {
	    		public void run() {
	    			if(result.getSuccess()) {
	    				// mark song complete
	    				markSongComplete(songId);
	    			} else if(!cancelled) {
	    				// show error; a cancelled song was already shown as cancelled
	    				downloadError(songId, result.getMessage());
	    			}
	    			
	    			if(!isStopped) {
	    				// kick off another task
	    				downloadNextSong();
	    			}
	    		}
	    	});
	    }
		
	    /**
	     * The null check and field reads in the progress methods happen on the handler's thread,
	     * so the worker thread never touches the item directly.
	     */
	    protected void publishProgress(final DownloadItemState state, final Integer percent, final String message) {
	    	handler.post(new Runnable() {
	    		public void run() {
	    			if(state == DownloadItemState.DOWNLOADING) {
	    				downloadProgressUpdate(songId, percent);
	    			} else if(state == DownloadItemState.PROCESSING) {
	    				downloadProcessing(songId, message);
	    			}
	    		}
	    	});
	    }
		
		public void run() {
			ServiceResponse result = new ServiceResponse();
			
	        // Counters are reset at the start of each run; percentComplete is read by
	        // updateDownloadNotification from the handler thread.
	        int totalBytesRead = downloadProgress = percentComplete = 0;

			publishProgress(DownloadItemState.PROCESSING, 0, getString(R.string.message_download_connecting));
			
			Song song = dataHelper.getSong(songId);
			
			// make sure a download item exists for this song
			getDownloadItem(songId);

			// create temp file
			File file = dataHelper.getIncompleteSongFile(songId);
			if(file == null) {
				result.setMessage(getString(R.string.error_could_not_create_file));
			} else {
			
				// create the stream to the server
				ServiceResponse streamResponse = StreamUtil.requestStream(song);
				// The failure message comes from StreamUtil and reaches the listener through
				// downloadError.
				if(streamResponse.getSuccess() == false) {
					result.setMessage(streamResponse.getMessage());
				} else {
					// success
					Map<String,Object> streamMap = (Map<String,Object>)streamResponse.getResult();
					// The stream result is a map carrying the input stream under "stream" and its
					// expected byte length under "contentSize".
					InputStream inputStream = (InputStream)streamMap.get("stream");
					if(inputStream == null) {
						result.setMessage(getString(R.string.error_stream_missing));
					} else {
						int contentSize = (Integer)streamMap.get("contentSize");

						FileOutputStream fileOutStream = null;
						
						try {
							// create a file to save to
							fileOutStream = new FileOutputStream(file);
			
							int readBytes = 0;
							// Reads up to 51,200 bytes per pass; with a 2,000,000-byte song each
							// full read adds about 2.56 percent, so most reads produce a new
							// percent.
							int BUF_LEN = 50 * 1024;
							byte[] buffer = new byte[BUF_LEN];
							while((readBytes = inputStream.read(buffer, 0, BUF_LEN)) != -1) {
								// The flags are checked after a read returns, so the bytes from
								// that read are dropped rather than written.
								if(cancelled || isStopped) {
									break;
								}
								// write data to the file
								fileOutStream.write(buffer, 0, readBytes);
					            downloadProgress = totalBytesRead = totalBytesRead + readBytes;
					
								// Percent of contentSize written so far, capped at 100. For
								// example, 500,000 of 2,000,000 bytes gives 25. With a contentSize
								// of 0 the division yields Infinity, whose int value is
								// Integer.MAX_VALUE, so the cap turns it into 100.
								percentComplete = Math.min((int)(((float)totalBytesRead / (float)contentSize) * 100), 100);
								
					            publishProgress(DownloadItemState.DOWNLOADING, percentComplete, "");
							}
							
							// A stop breaks the loop too, before onDestroy gets to cancel this task.
							if(!cancelled && !isStopped) {
								publishProgress(DownloadItemState.PROCESSING, 0, getString(R.string.message_writing_file));
								
								// Success depends only on the rename; bytes already written are
								// kept in the incomplete file if the rename fails.
								result.setSuccess(saveFinishedFile(file, songId));
							} else {
								result.setMessage(getResources().getString(R.string.message_download_canceled));
							}
						} catch (final SocketException e) {
							result.setMessage("Connection interrupted");
							Log.e(LOG_TAG, "Connection interrupted", e);
						} catch (final IOException e) {
							result.setMessage("Error writing temp file");
							Log.e(LOG_TAG, "Error writing temp file", e);
						} catch (Exception e) {
							result.setMessage("Bad error writing file");
							Log.e(LOG_TAG, "Bad error writing file", e);
						} finally {
							StreamUtil.close(fileOutStream);
							StreamUtil.close(inputStream);
						}
					}
				}
			}
			// Each outcome of the branches above, success or any failure message, reaches the
			// handler thread through this one call.
			postExecute(result);
		}
	}
	
	private void createDownloadNotification() {
		// don't do anything if we already have a builder, or there are no songs waiting to download
		if(notificationBuilder == null && getNextSongId() != null) {
	
			notificationBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(getResources().getString(R.string.notification_downloading))
		        .setOngoing(true);
			
			notificationIntent = new Intent(this, MainActivity.class);
			// The extra is a string resource ID that tells MainActivity which tab to open.
			notificationIntent.putExtra("tab", R.string.downloads_tab);
			
			// FLAG_UPDATE_CURRENT makes a repeat with request code 1 replace the extras of the
			// existing pending intent rather than create a second one.
			contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(contentIntent);
			
			// updateDownloadNotification right after posts under the same ID, so this first post
			// is replaced at once by the foreground one.
			notificationManager.notify(MainApplication.DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());
	
			updateDownloadNotification();
		}
	}

	private void updateDownloadNotification() {

		if(notificationBuilder != null) {
			
			String contentText = "";
			String contentInfo = "";
			notificationBuilder.setContentTitle(getResources().getString(R.string.notification_downloading));

			try {
				if(downloadStreamTask == null) {
					// Between songs no task exists, so an indeterminate bar shows instead of a
					// stale percent.
					notificationBuilder.setProgress(100, 100, true);
				} else {
					int pctComplete = downloadStreamTask.percentComplete;
					
					contentInfo = String.valueOf(pctComplete) + "%";
					
					Song song = dataHelper.getSong(downloadStreamTask.songId);
					if(song != null) {
						contentText = contentText + song.getTitle();
					}
					
					notificationBuilder.setProgress(100, pctComplete, false);
				}
			} catch(Exception ex) {
				Log.e(LOG_TAG, "Failed updating download notification", ex);
			}
			notificationBuilder.setContentText(contentText);
			notificationBuilder.setContentInfo(contentInfo);
	
			// Posting under the same ID each time replaces the one notification and keeps the
			// service in the foreground.
			startForeground(MainApplication.DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());						
		}
	}
	
	public void hideDownloadNotification() {
		notificationManager.cancel(MainApplication.DOWNLOAD_NOTIFICATION_ID);
		// Clearing the builder lets createDownloadNotification build a fresh notification on the
		// next start or bind.
		notificationBuilder = null;
	}
	
	/**
	 * True once the finished file has its name; a failed rename leaves the download in place.
	 */
	private boolean saveFinishedFile(File downloadedFile, Integer songId) {
		
		if(songId != null) {
			try {
				
				String incompleteFileName = downloadedFile.getAbsolutePath();
				// replace removes every occurrence of ".incomplete" in the full path, not just a
				// trailing suffix.
				String completeFileName = incompleteFileName.replace(".incomplete", "");
				File completeFile = new File(completeFileName);
	
				if(!downloadedFile.renameTo(completeFile)) {
					throw new IOException("Could not rename to " + completeFileName);
				}
	
				// Runs after the rename, so the finished file no longer matches the suffix and
				// survives; leftovers from earlier interrupted runs are removed.
				deleteIncompleteFiles();
				
				if(mediaScanner != null && mediaScanner.isConnected()) {
					// Without a connected scanner the file is still kept, but no scan runs, so the
					// reconcile in onScanCompleted does not run for this file.
					mediaScanner.scanFile(completeFileName, null);
				}
				return true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error renaming temp file: " + ((downloadedFile != null)?downloadedFile.getAbsoluteFile():"null"), e);
			}
		}
		return false;
	}
	
	private void deleteIncompleteFiles() {
		File folder = dataHelper.getSongDirectory();
		
		String[] fileNames = folder.list();
		
		for(String fileName : fileNames) {
			// Each file has its own try, so one failed delete does not stop the rest.
			try {
				if(fileName.endsWith(".incomplete")) {
					File file = new File(folder.getAbsolutePath() + "/" + fileName);
					boolean success = file.delete();
					if(!success) {
						// Deletion failed
						Log.d(LOG_TAG, fileName + " wasn't deleted");
					}
				}
				
			} catch(Exception ex) {
				Log.e(LOG_TAG, "Error deleting incomplete file: " + fileName, ex);
			}
		}
	}

	/**
	 * For each song the listener gets downloadStart, then downloadProgressUpdate for both byte
	 * progress and processing messages, then one of downloadComplete, downloadError or
	 * downloadCancel; downloadFinished comes when no eligible song is left.
	 */
	public static interface SongServiceHandler {
		void downloadStart(DownloadItem item);
		void downloadProgressUpdate(DownloadItem item);
		void downloadComplete(Integer songId);
		void downloadFinished();
		void downloadError(DownloadItem item);
		void downloadCancel(DownloadItem item);
	}
}
