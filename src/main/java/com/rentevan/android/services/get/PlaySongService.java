/*
 * Plays a list of songs from local storage through one MediaPlayer, and downloads any missing file
 * through DownloadSongService before playing it. onStartCommand takes the song list, a position
 * and a ResultReceiver from its intent. playSong prepares the file and asks for audio focus, and
 * resumeSong then starts the player, saves and broadcasts the state and refreshes a foreground
 * media notification. Commands come in three ways: notification buttons reach actionReceiver, the
 * UI sends result codes to onResult through callbackReceiver, and download results reach
 * onServiceResult. While the app is in the foreground, progress goes to the UI every 100 ms. Every
 * path shares currentPosition, currentSong, repeatCount, playing and the reused extras bundle.
 */
package com.rentevan.android.services.get;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import app.constants.IntentKey;
import app.constants.PrefKey;
import app.model.SongDetails;
import app.prefs.SessionPrefs;
import app.receiver.CallbackResultReceiver;
import app.receiver.ListenerResultReceiver;

import com.rentevan.android.R;
import com.rentevan.android.utils.MyApplication;
import com.rentevan.android.utils.Messages;
import com.rentevan.android.utils.NetworkUtils;
import com.rentevan.android.utils.StoragePaths;
import com.rentevan.android.utils.ProgressCalculator;

import java.io.File;
import java.util.ArrayList;

public class PlaySongService extends Service implements
		MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, CallbackResultReceiver.Callback,
		ListenerResultReceiver.Listener {
	
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	
	/**
	 * Starts true before anything plays. pauseSong clears it and resumeSong sets it, and a
	 * transient focus loss copies it into resumeOnFocusGain.
	 */
	private boolean playing = true;
	// set when a transient focus loss paused a song that was playing
	private boolean resumeOnFocusGain = false;
	/**
	 * Number of replays left for the current song. onResult code 12 sets it, and it returns to 0
	 * on previous, next, or a start command for a different position.
	 */
	private int repeatCount = 0;
	
	/**
	 * Index into songs that names the current song. It also goes out in broadcasts, saved state
	 * and UI results.
	 */
	private int currentPosition = 0;
	private File currentFile;
	
	/**
	 * Created with the service on its main thread, so progressUpdater runs there too.
	 */
	private Handler handler = new Handler();
	/**
	 * The receiver comes from the starting intent, and each send to it is guarded by
	 * MyApplication.isForeground(), except the sends in progressUpdater and onServiceResult, whose
	 * callers already check.
	 */
	private ResultReceiver resultReceiver;
	/**
	 * Handed to the UI with code 11 so the UI can send commands back into onResult.
	 */
	private ListenerResultReceiver callbackReceiver;
	private ArrayList<SongDetails> songs;
	private SongDetails currentSong;
	
	private ProgressCalculator timeCalculator;
	/**
	 * One bundle reused for progress and status sends, so codes 4, 5, 6 and 13 also carry the last
	 * time and progress values. Each start command replaces it.
	 */
	private Bundle extras;
	private SessionPrefs playbackStore;
	
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			songs = intent.getParcelableArrayListExtra(IntentKey.INTENT_FOR_MAIN_MODEL.getValue());

			// Compared before overwriting. With repeatCount 2 at position 3, a new start for 3
			// keeps the 2, while a start for 4 resets it to 0.
			if (currentPosition != intent.getIntExtra(IntentKey.INTENT_FOR_POSITION.getValue(), -1))
				repeatCount = 0;

			// The position extra must be present and in range, because songs.get runs on it
			// directly and a missing extra gives -1.
			currentPosition = intent.getIntExtra(IntentKey.INTENT_FOR_POSITION.getValue(), -1);
			currentSong = songs.get(currentPosition);
			resultReceiver = intent.getParcelableExtra(IntentKey.TAG_RECEIVER.getValue());
			extras = new Bundle();
			
			playSong(currentSong);
			
			// Gives the UI the callbackReceiver so its buttons, seeks and repeat settings reach
			// onResult.
			if (MyApplication.isForeground()) {
				Bundle bundle = new Bundle();
				bundle.putParcelable(IntentKey.TAG_RECEIVER.getValue(), callbackReceiver);
				resultReceiver.send(11, bundle);
			}
		}
		
		// After the process is killed, the system does not recreate the service, so playback state
		// lives only in fields and playbackStore.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Once per service, so a second start does not deliver each notification action twice.
		registerActions();
		playbackStore = new SessionPrefs(this);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		
		timeCalculator = new ProgressCalculator();
		// Its Handler is made on the main thread, so listener callbacks and player calls stay on
		// one thread.
		callbackReceiver = new ListenerResultReceiver(new Handler());
		callbackReceiver.setListener(this);
	}
	
	@Override
	public void onDestroy() {
		// Releases the player and unregisters the receiver registered in onCreate. Focus is given
		// up only if a start command set audioManager.
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		unregisterReceiver(actionReceiver);
		if (audioManager != null) audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// A positive repeatCount replays the current song and counts down, so 2 plays it twice
		// more before moving on.
		if (repeatCount > 0) {
			repeatCount -= 1;
		} else {
			// Completion wraps at the end: with 5 songs, position 4 moves to 0. playNext instead
			// stops at the last song.
			currentPosition = (currentPosition < songs.size() - 1) ? currentPosition + 1 : 0;
			currentSong = songs.get(currentPosition);
		}
		
		playSong(currentSong);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Both kinds of loss pause playback. Regained focus resumes only a song that a transient loss
		// paused, never one the user paused.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mediaPlayer == null) return;
				pauseSong();
				break;
			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mediaPlayer == null) return;
				// a playing song goes on and a paused one stays paused
				break;
			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (mediaPlayer == null) return;
				// Captured before pauseSong sets playing to false. Otherwise a song that was
				// playing would look user-paused on gain.
				resumeOnFocusGain = playing;
				pauseSong();
				break;
			
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mediaPlayer == null) return;
				if (!playing && resumeOnFocusGain) resumeSong();
				resumeOnFocusGain = false;
				break;
		}
	}
	
	public void playSong(SongDetails details) {
		try {
			// The file name is resolved under the songs directory, and its existence decides
			// between playing and downloading.
			currentFile = new File(StoragePaths.getSongsDir(), details.getFileName());
			
			// A missing local file triggers a download; playback restarts from onServiceResult
			// once it completes.
			if (currentFile.exists()) {
				Uri trackUri = Uri.parse(currentFile.getAbsolutePath());
				// Reset brings the player back to idle, because setDataSource throws on a player
				// that already holds a source. Prepare is synchronous, so start can follow right
				// away.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(this, trackUri);
				mediaPlayer.prepare();
				
				// The song starts only if focus is granted. Otherwise the player stays prepared
				// but silent.
				requestFocusAndPlay();
			} else {
				downloadCurrentSong();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each call makes a new CallbackResultReceiver, and the download reports through it to
	 * onServiceResult. Without a connection only a toast appears and nothing starts.
	 */
	private void downloadCurrentSong() {
		if (NetworkUtils.isConnected(this)) {
			CallbackResultReceiver mReceiver = new CallbackResultReceiver(new Handler());
			mReceiver.setCallback(this);
			
			Intent intent = new Intent(Intent.ACTION_SYNC, null, this, DownloadSongService.class);
			intent.putExtra(IntentKey.TAG_RECEIVER.getValue(), mReceiver);
			intent.putExtra(IntentKey.INTENT_FOR_FILE_NAME.getValue(), currentSong.getFileName());
			startService(intent);
			
			if (MyApplication.isForeground())
				resultReceiver.send(5, extras);
		} else {
			Messages.showNoInternetToast(this);
		}
	}
	
	@Override
	public void onResult(int resultCode, Bundle data) {
		if (data != null) {
			switch (resultCode) {
				case 8: // Button clicked
					switch (data.getString("INTENT_FOR_BUTTON_ACTION")) {
						case "BUTTON_FIRST": playPrevious(); break;
						case "BUTTON_SECOND": togglePlayback(); break;
						case "BUTTON_THIRD": playNext(); break;
					} break;
					
				case 9: // Stop progress updates
					handler.removeCallbacks(progressUpdater);
					break;
				
				case 10: // Seek to the requested progress
					// Updates are stopped before seeking and restarted after it, so only one
					// update loop runs afterwards.
					handler.removeCallbacks(progressUpdater);
					int totalDuration = mediaPlayer.getDuration();
					// The progress arrives as a string, and scaleByPercent converts it against the
					// total duration in milliseconds into the seek position.
					int seekPosition = timeCalculator.scaleByPercent(
							Integer.parseInt(data.getString(IntentKey.INTENT_FOR_PROGRESS_POS.getValue())),
							totalDuration);
					
					mediaPlayer.seekTo(seekPosition);
					startProgressUpdates();
					break;
					
				case 12:
					// The repeat count arrives under the same key that code 8 uses for the button
					// name, but as an int.
					repeatCount = data.getInt("INTENT_FOR_BUTTON_ACTION");
					break;

				case 14: // Download song requested
					downloadCurrentSong();
					break;
			}
		}
	}
	
	/**
	 * Pauses a playing song, or asks for focus before playing again. If the player is gone, it
	 * builds a new one configured as in onCreate and plays the current song.
	 */
	private void togglePlayback() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				pauseSong();
			} else {
				requestFocusAndPlay();
			}
        } else {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			playSong(currentSong);
		}
	}

	/**
	 * Handles the four notification actions. Unlike togglePlayback, its pause action resumes
	 * without asking for audio focus.
	 */
	private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (PREVIOUS_ACTION.equals(action)) {
					playPrevious();
					
				} else if (PAUSE_ACTION.equals(action)) {
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							pauseSong();
						} else {
							resumeSong();
						}
					}
					
				} else if (NEXT_ACTION.equals(action)) {
					playNext();
					
				} else if (CANCEL_ACTION.equals(action)) {
					// Cancel tells the UI with code 13, broadcasts and saves the paused state,
					// pauses, and stops being a foreground service. stopForeground(false) keeps
					// the notification, and stopSelf then leads to onDestroy.
					if (MyApplication.isForeground())
						resultReceiver.send(13, extras);
					broadcastPlayState(1);
					if (MyApplication.isActive())
						playbackStore.saveSongState(currentPosition, 1);
					mediaPlayer.pause();
					stopForeground(false);
					stopSelf();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Does nothing at the first song. It never wraps to the end.
	 */
	private void playPrevious() {
		if (currentPosition > 0) {
			repeatCount = 0;
			currentPosition -= 1;
			currentSong = songs.get(currentPosition);
			playSong(currentSong);
		}
	}
	
	private void playNext() {
		if (currentPosition < songs.size() - 1) {
			repeatCount = 0;
			currentPosition += 1;
			currentSong = songs.get(currentPosition);
			playSong(currentSong);
		}
	}
	
	/**
	 * State is saved and broadcast as playing, code 0, before the player starts. With no player,
	 * playSong rebuilds the source and comes back here through requestFocusAndPlay.
	 */
	private void resumeSong() {
		playing = true;
		playbackStore.saveSongState(currentPosition, 0);
		broadcastPlayState(0);
		
		if (mediaPlayer != null) {
			mediaPlayer.start();
		} else {
			playSong(currentSong);
		}
		
		startProgressUpdates();
		// The notification shows a pause button while playing and a play button while paused.
		showNotification(R.drawable.icon_noti_pause, "Pause");
		sendMusicAction("RESULT_PLAY_MUSIC");
	}
	
	private void pauseSong() {
		playing = false;
		playbackStore.saveSongState(currentPosition, 1);
		broadcastPlayState(1);
		
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		} else {
			playSong(currentSong);
		}
		
		showNotification(R.drawable.icon_noti_play, "Play");
		sendMusicAction("RESULT_PAUSE_MUSIC");
	}
	
	/**
	 * Callers pass 0 for playing and 1 for paused. Receivers get the state with the current
	 * position through LocalBroadcastManager, so the broadcast stays inside the app.
	 */
	private void broadcastPlayState(int action) {
		Intent intent = new Intent("JamunUpdates");
		intent.putExtra(IntentKey.INTENT_FOR_POSITION.getValue(), currentPosition);
		intent.putExtra(PrefKey.SHARED_SONG_PLAY_PAUSE.getValue(), action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private PendingIntent previousIntent, pauseIntent, nextIntent, cancelIntent;
	private Notification notification;
	
	private final String PREVIOUS_ACTION = "PREVIOUS_ACTION";
	private final String PAUSE_ACTION = "PAUSE_ACTION";
	private final String NEXT_ACTION = "NEXT_ACTION";
	private final String CANCEL_ACTION = "CANCEL_ACTION";
	
	private void registerActions() {
		try {
			// All four PendingIntents use the same request code but different actions, so each
			// stays separate. FLAG_UPDATE_CURRENT reuses any that already match.
			previousIntent = PendingIntent.getBroadcast(this, 12345, new Intent(PREVIOUS_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			pauseIntent = PendingIntent.getBroadcast(this, 12345, new Intent(PAUSE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			cancelIntent = PendingIntent.getBroadcast(this, 12345, new Intent(CANCEL_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			nextIntent = PendingIntent.getBroadcast(this, 12345, new Intent(NEXT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(PREVIOUS_ACTION);
			filter.addAction(NEXT_ACTION);
			filter.addAction(PAUSE_ACTION);
			filter.addAction(CANCEL_ACTION);
			
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
				filter.addAction(CANCEL_ACTION);
			
			// Registration happens once, from onCreate. Any failure here is swallowed and leaves
			// the buttons without a receiver.
			registerReceiver(actionReceiver, filter);
		} catch (Exception e) {
		}
	}
	
	private void showNotification(int playPauseIcon, String text) {
		// A notification, and so foreground status, appears only when the song's cover image
		// exists in the images directory.
		File cover = new File(StoragePaths.getImagesDir(), currentSong.getImageName());
		
		if (cover.exists()) {
			Bitmap coverBitmap = BitmapFactory.decodeFile(cover.getAbsolutePath());
			
			// The branches differ only in the Cancel action. The older branch has no Cancel action
			// and relies on the MediaStyle cancel button.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), "com.rentevan.android.channel.one");
				b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				b.setSmallIcon(R.mipmap.ic_launcher);
				b.setLargeIcon(coverBitmap);
				b.setOngoing(true);
				b.addAction(R.drawable.icon_music_noti_previous, "Previous", previousIntent);
				b.addAction(playPauseIcon, text, pauseIntent);
				b.addAction(R.drawable.icon_music_noti_next, "Next", nextIntent);
				b.addAction(R.drawable.icon_noti_cancel, "Cancel", cancelIntent);
				
				MediaStyle mediaStyle = new MediaStyle();
				mediaStyle.setShowCancelButton(true);
				mediaStyle.setCancelButtonIntent(cancelIntent);
				
				int[] buttons = {1};
				// The compact view shows only action index 1, the play/pause button.
				mediaStyle.setShowActionsInCompactView(buttons);
				b.setStyle(mediaStyle);
				b.setContentText(currentSong.getLyrics());
				b.setContentTitle(currentSong.getName() + " ");
				
				notification = b.build();
				// Notification id 2 is reused, so each call replaces the earlier notification with
				// the new icon and song.
				startForeground(2, notification);
			} else {
				NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), "com.rentevan.android.channel.one");
				b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				b.setSmallIcon(R.mipmap.ic_launcher);
				b.setLargeIcon(coverBitmap);
				b.setOngoing(true);
				b.addAction(R.drawable.icon_music_noti_previous, "Previous", previousIntent);
				b.addAction(playPauseIcon, text, pauseIntent);
				b.addAction(R.drawable.icon_music_noti_next, "Next", nextIntent);
				
				MediaStyle mediaStyle = new MediaStyle();
				mediaStyle.setShowCancelButton(true);
				mediaStyle.setCancelButtonIntent(cancelIntent);
				
				int[] buttons = {1};
				mediaStyle.setShowActionsInCompactView(buttons);
				b.setStyle(mediaStyle);
				b.setContentText(currentSong.getLyrics());
				b.setContentTitle(currentSong.getName() + " ");
				
				notification = b.build();
				startForeground(2, notification);
			}
		}
	}
	
	/**
	 * Code 7 carries the action name, the repeat count and the position as a string, so the UI can
	 * mirror the state.
	 */
	private void sendMusicAction(String string) {
		if (MyApplication.isForeground()) {
			Bundle bundle = new Bundle();
			bundle.putString("INTENT_FOR_MUSIC_ACTIONS", string);
			bundle.putInt("INTENT_FOR_BUTTON_ACTION", repeatCount);
			bundle.putString(IntentKey.INTENT_FOR_POSITION.getValue(), String.valueOf(currentPosition));
			resultReceiver.send(7, bundle);
		}
	}
	
	private void requestFocusAndPlay() {
		// The service asks for lasting focus on the music stream and gets its changes in
		// onAudioFocusChange.
		int audioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			resumeSong();
	}
	
	/**
	 * Starts periodic playback progress updates
	 */
	public void startProgressUpdates() {
		// The first tick comes 100 ms later, and each tick schedules the next.
		handler.postDelayed(progressUpdater, 100);
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends as soon as the app leaves the foreground or a tick throws, and only
			// startProgressUpdates begins it again.
			if (MyApplication.isForeground()) {
				try {
					extras.putString(IntentKey.INTENT_TIME.getValue(), String.valueOf(
							timeCalculator.formatDuration(
											mediaPlayer.getCurrentPosition()) +
											" / " + timeCalculator.formatDuration(
													mediaPlayer.getDuration())));
					extras.putString(IntentKey.INTENT_PROGRESS.getValue(), String.valueOf(
							timeCalculator.percentOf(mediaPlayer.getCurrentPosition(),
													 mediaPlayer.getDuration())));

					resultReceiver.send(3, extras);
					handler.postDelayed(this, 100);
				} catch (Exception e) {
				}
			}
		}
	};
	
	@Override
	public void onServiceResult(int resultCode, Bundle data) {
		if (MyApplication.isForeground()) {
			switch (resultCode) {
				case 1:
					playSong(currentSong);
					resultReceiver.send(4, extras);
					break;
					
				case 2:
					resultReceiver.send(6, extras);
					break;
			}
		}
	}
	
}
