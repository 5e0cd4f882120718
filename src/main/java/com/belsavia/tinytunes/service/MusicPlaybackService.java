/*
 * Runs music playback as an Android service: clients bind through the binder, register a status
 * handler and call playSong, nextSong, previousSong, pauseSong, resumeSong, seek and stopSong.
 * playSong requests audio focus and passes the song id to a background task. That task adds the
 * song to the queue playlist, loads it as the current song through the data helper and prepares a
 * fresh MediaPlayer asynchronously; the player's callbacks then drive later state changes and the
 * move to the next song. Every state change goes through setState, which reports it to the status
 * handler and updates the foreground notification and the remote control client. The queue index
 * and the shuffle and repeat settings live in the settings manager, while the current song and the
 * history and future stacks that shuffle uses are kept on the application object.
 */
package com.belsavia.tinytunes.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.belsavia.exigolib.media.RemoteControlClientCompat;
import com.belsavia.exigolib.media.RemoteControlHelper;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.PlayerState;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.util.StreamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicPlaybackService extends Service {
	private static final String LOG_TAG = MusicPlaybackService.class.toString();
	
	public static final int SEEK_BAR_MAX = 1000;
	/**
	 * handlePlayerError keeps advancing while errorCount is at most this value, so with 2 the
	 * first two failures in a row each skip to the next song and the third leaves playback stopped
	 * in FAILED.
	 */
	public static final int MAX_ERRORS = 2;
	
	/**
	 * Created with no looper argument, so it posts to the thread that builds the service, which is
	 * the main thread; the start task uses it to move callbacks off its background thread.
	 */
	private Handler handler = new Handler();
	private SettingsManager settings;
	private AudioManager audioManager;
	private ComponentName mediaButtonIntentReceiver;
	private DataHelper dataHelper;
	private RemoteControlClientCompat remoteControlClientCompat;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private StartSongTask startSongTask;
	private PhoneStateListener listener;
	private TelephonyManager telephonyManager;
	
	protected MainApplication app;
	/**
	 * Buffered percentage from 0 to 100, as reported by onBufferingUpdate.
	 */
	protected int bufferPosition = 0;
	/**
	 * Counts failures in a row; onPrepared resets it to 0 once a song loads.
	 */
	private int errorCount = 0;
	private int currentDuration = 0;
	/**
	 * Cached values that the getters return whenever the player is not playing.
	 */
	private int currentPosition = 0;
	
	public PlayerState state = PlayerState.STOPPED;
	private MediaPlayer mediaPlayer;
	protected MusicPlaybackStatusChangeHandler statusHandler;
	
	private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	private NoisyAudioStreamReceiver noisyAudioReceiver = new NoisyAudioStreamReceiver();
	
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		// Records that playback was paused by a transient loss, so only that pause is undone when
		// focus returns; a pause the user made before the loss stays paused.
		boolean pausedForTransient = false;
		
	    public void onAudioFocusChange(int focusChange) {
	        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { 
	        	// Pause playback
	            if(state == PlayerState.PLAYING) {
	            	pausedForTransient = true;
	            	pauseSong();
	            }
	        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) { 
	            // Resume playback 
	        	if(pausedForTransient) {
	        		resumeSong();
	        	}
	        	pausedForTransient = false;
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { 
	        	// Permanent loss gives up media buttons, the remote control client and focus
	        	// itself, so the next playSong must request focus again to register them.
	        	pausedForTransient = false;
	            audioManager.unregisterMediaButtonEventReceiver(mediaButtonIntentReceiver);
	            RemoteControlHelper.unregisterRemoteControlClient(audioManager, remoteControlClientCompat);
	            audioManager.abandonAudioFocus(afChangeListener);
	            // Stop playback
	            stopSong();
	        } else {
	        	// Other changes, such as a loss that allows ducking, only clear the flag and leave
	        	// playback running.
	        	pausedForTransient = false;
	        }
	    }
	};
	
	private final IBinder binder = new MusicPlaybackServiceBinder();
	
	/**
	 * Returns the service instance itself, so bound clients call its public methods directly.
	 */
	public class MusicPlaybackServiceBinder extends Binder {
		public MusicPlaybackService getService() {
			return MusicPlaybackService.this;
		}
	}
	
	@Override
	 public void onCreate() {
       super.onCreate();	    
       app = (MainApplication)getApplication();
       settings = new SettingsManager(app);
       audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
       // Names the nested media button receiver; it is used both for media button registration and
       // as the target of the broadcast the remote control client sends.
       mediaButtonIntentReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
       Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
       mediaButtonIntent.setComponent(mediaButtonIntentReceiver);
       remoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
       // This initial state is replaced by stateChanged on the first setState call.
       remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
       remoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY 
    		   | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_STOP
			   | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
       
       dataHelper = app.getDataHelper();
       notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
       telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
       // A current song and an idle player are set up here, so getters, seek and pause have
       // something to work on before the first playSong.
       loadCurrentSong();
       initializeMediaPlayer();
       // The receiver is created apart from the service, so this static reference is how it
       // reaches the running instance; onDestroy clears it.
       MediaButtonIntentReceiver.playbackService = this;
       registerReceiver(noisyAudioReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate; clearing the static reference makes later
		// media button presses do nothing.
		unregisterReceiver(noisyAudioReceiver);
		MediaButtonIntentReceiver.playbackService = null;
		// What playSong registered with the audio manager goes with the service.
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonIntentReceiver);
		RemoteControlHelper.unregisterRemoteControlClient(audioManager, remoteControlClientCompat);
		audioManager.abandonAudioFocus(afChangeListener);
		// stopSong also removes the notification through stateChanged and releases the player.
		stopSong();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
       // We want this service to continue running until it is explicitly
       // stopped, so return sticky.
       return START_STICKY;
   }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void loadCurrentSong(){
		dataHelper.loadCurrentSong();
	}
	
	public void setOnStatusChangeHandler(MusicPlaybackStatusChangeHandler handler){
		this.statusHandler = handler;
	}
	
	/**
	 * The status callback is posted so it runs on the main thread even when setState is called
	 * from the start task; the second null check covers a handler cleared between posting and
	 * running.
	 */
	protected void stateChanged(){
		Log.d(LOG_TAG, "State change: " + state.toString());
		if(statusHandler != null && handler != null){
			handler.post(new Runnable() {
				public void run() {
					if(statusHandler != null)
						statusHandler.onStatusChanged(state);
				}				
			});
		}
		// Stopped, failed and paused states drop the foreground notification; any other state,
		// such as LOADING, PLAYING or COMPLETE, shows or refreshes it.
		switch(state){
			case STOPPED:
			case FAILED:
				hidePlayingNotification();
				remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
				break;
			case PAUSED:
				hidePlayingNotification();
				remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				break;
			default:
				remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				updatePlaybackNotification();
		}
	}
	
	/**
	 * A null id means the current song. If the song is already in the queue, the index moves to
	 * its position; otherwise it is appended and the index points at the new last row, for example
	 * a 5-song queue grows to 6 and the index becomes 5. With a null id and no current song,
	 * nothing changes.
	 */
	protected void queueSongForPlay(Integer songId){
		Log.d(LOG_TAG, "Queue song: " + songId);
		//If the song id is null, use the current song
		if(songId == null && app.getCurrentSong() != null){
			songId = app.getCurrentSong().getId();
		}
		
		if(songId != null){
			Integer position = dataHelper.getPlaylistSongPosition(DataHelper.PLAYLIST_ID_QUEUE, songId);
			//If the song is already in the queue, switch to it
			if(position != null){
				settings.setCurrentSongIndex(position);
			//Otherwise, add it to the queue
			} else {
				Song song = dataHelper.getSong(songId);
				dataHelper.addSongToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, song);
				Cursor cursor = dataHelper.getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_QUEUE);
				settings.setCurrentSongIndex(cursor.getCount() - 1);
				cursor.close();
			}
			
			//Load the metadata for the song
			dataHelper.loadCurrentSong();
		}
	}
	
	/**
	 * The first call after the builder is cleared builds the notification and puts the service in
	 * the foreground; later calls only update its text. The shown index is 1-based, so stored
	 * index 2 in a 7-song queue reads "(3/7)".
	 */
	private void updatePlaybackNotification(){
		//If the notification has not been initialized
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(this)
	    	.setSmallIcon(R.drawable.ic_launcher)
	    	.setContentTitle(getResources().getString(R.string.notification_playing));
			
	        Intent resultIntent = new Intent(this, MainActivity.class);
	        resultIntent.putExtra("tab", R.string.queue_tab);
	        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(resultPendingIntent);
	        startForeground(MainApplication.PLAYING_NOTIFICATION_ID, notificationBuilder.build());
		} 
		
		//Update the notification with current song information
		if(app.getCurrentSong() != null){
	        Song song = app.getCurrentSong();
	        long currentIndex = settings.getCurrentSongIndex() + 1;
	        notificationBuilder.setContentTitle(song.getTitle());
	        notificationBuilder.setContentText(song.getArtist());
	        notificationBuilder.setContentInfo("(" + currentIndex + "/" + app.getQueueCount() + ")");
	        
	        remoteControlClientCompat.editMetadata(true)
	        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.getArtist())
	        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.getAlbum())
	        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getTitle())
	        .apply();
		}
        notificationManager.notify(MainApplication.PLAYING_NOTIFICATION_ID, notificationBuilder.build());
	}
	
	/**
	 * Clearing the builder makes the next playing state build it again and call startForeground
	 * again.
	 */
	public void hidePlayingNotification(){
		stopForeground(true);
		notificationManager.cancel(MainApplication.PLAYING_NOTIFICATION_ID);
		notificationBuilder = null;
	}
	
	/**
	 * Unlike stateChanged, this calls the status handler directly on the calling thread.
	 */
	protected void bufferChanged(int position) {
		bufferPosition = position;
		if(statusHandler != null)
			statusHandler.onBufferChanged(position);
	}
	
	public void playSong(Integer songId) {
		
		// Focus is requested on every play; the start task is launched even when focus is not
		// granted, but media buttons and the remote control client are registered only on a grant.
		int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioManager.registerMediaButtonEventReceiver(mediaButtonIntentReceiver);
            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);
        }
        
		// Cancelling keeps the earlier start task from running if it has not begun yet.
		if(startSongTask != null) {
			startSongTask.cancel(true);
		}
		
		startSongTask = new StartSongTask();
		startSongTask.execute(songId);
	}
	
	/**
	 * Runs queueing, metadata loading and player setup off the main thread; params[0] may be null,
	 * which replays the current song.
	 */
	class StartSongTask extends AsyncTask<Integer, Void, Void>{
		@Override
		protected Void doInBackground(Integer... params) {
			Integer songId = params[0];
			
			queueSongForPlay(songId);
			if(app.getCurrentSong() != null){
				try {
					Song song = app.getCurrentSong();
					String uri = StreamUtil.getDownloadUri(song);
					Uri audioUri = Uri.parse(uri);
					
					// Each start replaces the player and releases the old one, and it resets the
					// buffer position to 0 synchronously.
					initializeMediaPlayer();
					
					//If the audio is local content
					//we will pretend that it is buffered.
					if(uri.startsWith("content://")){
						// This post runs after the synchronous bufferChanged(0) in
						// initializeMediaPlayer, so local content ends at 100.
						handler.post(new Runnable() {
							public void run() {
								bufferChanged(100);
							}
						});
					}
					
					Map<String, String> headers = StreamUtil.getHeaderMap(app.getCurrentSong());
					mediaPlayer.setDataSource(MusicPlaybackService.this, audioUri, headers);
					// LOADING is set before prepareAsync, so onPrepared, which moves the state to
					// PLAYING and starts playback, can't be overwritten by it.
					setState(PlayerState.LOADING);
					mediaPlayer.prepareAsync();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Error setting media player data source", ex);
					handlePlayerError();
				}
			}
			
			return null;
		}
		
	}
	
	public void stopSong() {
		// The state is set first, so the notification and remote control client show stopped
		// before the player is released.
		setState(PlayerState.STOPPED);
		bufferPosition = 0;
		killMediaPlayer();
	}
	
	/**
	 * Errors from stop or release are ignored; the field still refers to the released player until
	 * initializeMediaPlayer replaces it.
	 */
	private void killMediaPlayer() {
		try {
			if(mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch(Exception ex) {}
	}
	
	public void pauseSong() {
		try {
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				mediaPlayer.pause();
			}
			// The state becomes PAUSED even when the player was not playing, for example while a
			// song is still loading.
			setState(PlayerState.PAUSED);
		} catch(Exception ex){
			Log.e(LOG_TAG, "Media player blew up pausing", ex);
		}
	}
	
	public void resumeSong() {
		try {
			if(mediaPlayer != null && !mediaPlayer.isPlaying()){
				mediaPlayer.start();
			}
			setState(PlayerState.PLAYING);
		} catch(Exception ex){
			Log.e(LOG_TAG, "Media player blew up resuming", ex);
		}
	}
	
	public void seek(int position) {
		try {
			if(mediaPlayer != null) {
				// position is read as a percentage of the duration: 25 with a 200000 ms duration
				// seeks to 50000 ms. The duration may be the cached value when playback is paused.
				Float seekPosition = ((float)position / 100) * getCurrentDuration();
				mediaPlayer.seekTo(seekPosition.intValue());
				// Updated here so that getCurrentPosition reflects the seek while paused, when it
				// does not query the player.
				currentPosition = seekPosition.intValue();
			}
		} catch(Exception ex){
			Log.e(LOG_TAG, "Media player blew up seeking", ex);
		}
	}
	
	/**
	 * Does nothing on an empty queue. Otherwise it stops at the end of a queue that has no shuffle
	 * and no repeat, replays the song in repeat-one mode, and in all other cases records the
	 * current song in history and picks the next one.
	 */
	public void nextSong() {
		Log.d(LOG_TAG, "Next song");
		//If there are no songs in the queue, we cannot go next.
		if(app.getQueueCount() > 0){
			//Repeat modes: 0 = off, 1 = repeat queue, 2 = repeat single song
			//If shuffle and repeat are off, and we're at the end of the queue, stop playback
			if(settings.getShuffle() == false && settings.getRepeatMode() == SettingsManager.REPEAT_MODE_NONE && 
					settings.getCurrentSongIndex() >= app.getQueueCount() - 1){
				stopSong();
			//If the song is set to repeat, replay the current song
			} else if(settings.getRepeatMode() == SettingsManager.REPEAT_MODE_ONE){
				playSong(null);
			//Otherwise, play the next song in the queue
			} else {
				//If there is a current song and it has not been pushed on to the history stack yet, do so now
				if(app.getCurrentSong() != null && (app.getSongHistory().size() <= 0 || !app.getSongHistory().peek().equals(app.getCurrentSong().getId()))){
					// The peek check keeps the same id from being pushed twice in a row, for
					// example when a song is replayed.
					app.getSongHistory().push(app.getCurrentSong().getId());
				}
				
				//If we are in shuffle mode and have songs in the future list, play them
				if(settings.getShuffle() && app.getSongFuture().size() > 0){
					playSong(app.getSongFuture().pop());
				//If we are in shuffle mode, generate a random song 
				} else if(settings.getShuffle()){
					playSong(getNextShuffleSong());
				} else {
					//If the song is not at the end of the queue, play the next song
					if(settings.getCurrentSongIndex() < app.getQueueCount() - 1){
						// The stored index is advanced before loadCurrentSong, which picks the
						// current song up from that index.
						settings.setCurrentSongIndex(settings.getCurrentSongIndex()+1);
						dataHelper.loadCurrentSong();
						if(app.getCurrentSong() != null) {
							playSong(app.getCurrentSong().getId());
						}
					} else if(settings.getRepeatMode() == SettingsManager.REPEAT_MODE_ALL){
						//The queue is in repeat mode, and we are at the end of the queue.  Move to the beginning.
						settings.setCurrentSongIndex(0);
						dataHelper.loadCurrentSong();
						if(app.getCurrentSong() != null) {
							playSong(app.getCurrentSong().getId());
						}
					}
				}
			}
		}
	}
	
	/**
	 * In shuffle mode it pops history until it finds an id still in the queue, discarding ids that
	 * have been removed from the queue, and pushes the current song onto the future stack so
	 * nextSong can come back to it. Without shuffle it steps the index back by one and does
	 * nothing at index 0.
	 */
	public void previousSong() {
		Log.d(LOG_TAG, "Previous song");
		//If shuffle is on, switch to an id in the history stack
		if(settings.getShuffle()) {
			Integer songId = null;
			while(app.getSongHistory().size() > 0){
				songId = app.getSongHistory().pop();
				//Check that the song is in the queue, and if so, play it.
				if(dataHelper.isSongAdded(DataHelper.PLAYLIST_ID_QUEUE, songId)){
					break;
				}	
			} 
			if(songId != null) {
				//If there is a current song and it has not been pushed on to the future stack yet, do so now
				if(app.getCurrentSong() != null && (app.getSongFuture().size() <= 0 || !app.getSongFuture().peek().equals(app.getCurrentSong().getId()))) {
					app.getSongFuture().push(app.getCurrentSong().getId());
				}
				playSong(songId);
			}
		//Otherwise, switch to the previous song in the queue
		} else {
			if(settings.getCurrentSongIndex() > 0){
				settings.setCurrentSongIndex(settings.getCurrentSongIndex()-1);
				dataHelper.loadCurrentSong();
				if(app.getCurrentSong() != null) {
					playSong(app.getCurrentSong().getId());
				}
			}
		}
	}
	
	/**
	 * Picks a random queued id that is not in history. Once history is as long as the queue, or no
	 * candidate is left, the stacks are cleared and every queued id can be chosen again.
	 */
	private Integer getNextShuffleSong(){
		Integer songId = null;
		List<Integer> possibleTracks = new ArrayList<Integer>();
		Cursor cursor = dataHelper.getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_QUEUE);
		
		//If we have finished playing all the songs in the queue already,
		//reset the song history so that we can start repeating songs at random
		if(app.getSongHistory().size() >= cursor.getCount()){
			app.clearSongStacks();
		}
		
		//Generate a list of ids for songs that have been added to the queue, and have not been played
		//If all songs have been played but there are still songs in the queue, add them all to the list
		List<Integer> allIds = new ArrayList<Integer>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
			if(!app.getSongHistory().contains(id)){
				possibleTracks.add(id);
			}
			allIds.add(id);
		}
		cursor.close();
		
		//If we have exceeded the use of our queue, clear the lists
		if(possibleTracks.size() == 0){
			// Every queued id is already in history, so after clearing the stacks all of them
			// become candidates.
			app.clearSongStacks();
			possibleTracks.addAll(allIds);
		}
		
		if(possibleTracks.size() > 0){
    		// floor(random * size) falls in 0 to size - 1; with 3 candidates and a random value of
    		// 0.7 it gives floor(2.1) = 2, the third candidate. The bound check guards against
    		// float rounding reaching size.
    		int index = (int)Math.floor((float)Math.random() * possibleTracks.size());
    		if(index < possibleTracks.size()){
    			songId = possibleTracks.get(index);
    		}
    	}
		
		return songId;
	}
	
	
	private void initializeMediaPlayer(){
		killMediaPlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running during playback with the screen off.
		mediaPlayer.setWakeMode(MusicPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
		bufferChanged(0);
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// COMPLETE is reported before nextSong, which then moves on to LOADING, STOPPED or
				// another state.
				setState(PlayerState.COMPLETE);
				nextSong();
			}
		});
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {	
			public void onPrepared(MediaPlayer mp) {
				// A successful prepare resets the failure count, so the limit applies only to
				// failures in a row.
				errorCount = 0;
				setState(PlayerState.PLAYING);
				// When the song is ready for playback, start playing
				try {
					mp.start();
				} catch(Exception ex){
					Log.e(LOG_TAG, "Prepared mediaplayer failed", ex);
					handlePlayerError();
				}
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener, which would advance a second time.
				return handlePlayerError();
			}
		});
		
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {		
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				bufferChanged(percent);				
			}
		});
	}
	
	/**
	 * Always returns true for the error listener. Example: three songs in a row fail, errorCount
	 * reaches 1, 2 and 3, and only the first two failures advance.
	 */
	private boolean handlePlayerError() {
		Log.e(LOG_TAG, "MediaPlayer error, moving to next track");
		errorCount++;
		setState(PlayerState.FAILED);
		if(errorCount <= MAX_ERRORS){
			nextSong();
		} else {
			Log.e(LOG_TAG, "Max error limit reached.  Not moving to next song");
		}
		return true;
	}
	
	public PlayerState getState(){
		return state;
	}
	
	public int getCurrentPosition(){
		try {
			// The player is queried only while it is playing; otherwise the last cached or seeked
			// value is returned.
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				currentPosition = mediaPlayer.getCurrentPosition();
			}
		} catch(Exception ex) {}
		return currentPosition;
	}
	
	public int getCurrentDuration(){
		try {
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				currentDuration = mediaPlayer.getDuration();
			}
		} catch(Exception ex) {}
		return currentDuration;
	}
	
	public int getCurrentBufferPosition(){
		return bufferPosition;
	}
	
	/**
	 * Every state transition should go through here so that clients, the notification and the
	 * remote control client stay in step.
	 */
	public void setState(PlayerState state){
		this.state = state;
		stateChanged();
	}
	
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
	           // Pauses only active playback when audio output becomes noisy, for example when
	           // headphones are unplugged; loading or stopped states are left alone.
	           if(state == PlayerState.PLAYING){
	        	   pauseSong();
	           }
	        }
	    }
	}
	
	/*
	 * Receives media playback key events
	 */
	public static class MediaButtonIntentReceiver extends BroadcastReceiver {
		/**
		 * Set in onCreate and cleared in onDestroy.
		 */
		public static MusicPlaybackService playbackService;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(playbackService == null)
				return;
			
			String action = intent.getAction();
	        if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
		        KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		        if (event == null) {
		            return;
		        }

		        int keycode = event.getKeyCode();
		        int keyAction = event.getAction();
		        // Only key-down events act, so one press gives one action instead of one for the
		        // press and one for the release.
		        if (keyAction == KeyEvent.ACTION_DOWN) {
		            switch (keycode) {
		                case KeyEvent.KEYCODE_MEDIA_STOP:
		                	playbackService.stopSong();
		                    break;
		                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:		             
		                    if(playbackService.state == PlayerState.PAUSED) {
		                    	playbackService.resumeSong();
		                    } else if (playbackService.state == PlayerState.PLAYING){
		                    	playbackService.pauseSong();
		                    } else {
		                    	// Any state other than paused or playing, such as stopped, failed
		                    	// or complete, starts the current song again through
		                    	// playSong(null).
		                    	playbackService.playSong(null);
		                    }
		                    break;
		                case KeyEvent.KEYCODE_MEDIA_PLAY:
		                	if(playbackService.state == PlayerState.PAUSED) {
		                    	playbackService.resumeSong();
		                    } else {
		                    	// Without a pause to resume, play restarts the current song, even
		                    	// if it is already playing.
		                    	playbackService.playSong(null);
		                    }
		                	break;
		                case KeyEvent.KEYCODE_MEDIA_PAUSE:
		                	playbackService.pauseSong();
		                    break;
		                case KeyEvent.KEYCODE_MEDIA_NEXT:
		                	playbackService.nextSong();
		                	break;
		                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		                	playbackService.previousSong();
		                	break;
		            }
		        }
	        }
		}
	}
	
	/**
	 * onStatusChanged arrives on the main thread through a posted handler, while onBufferChanged
	 * is called directly with a percentage from 0 to 100 on whatever thread reports it.
	 */
	public interface MusicPlaybackStatusChangeHandler {
		public void onStatusChanged(PlayerState state);
		public void onBufferChanged(int position);
	}
}
