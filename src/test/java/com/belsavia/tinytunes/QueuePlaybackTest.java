/*
 * Drives MainActivity's queue tab together with MusicPlaybackService through clicks, row taps,
 * drags, action-mode menus, media-button broadcasts, noisy-audio and audio focus events. Each test
 * checks the service state, the row marked as playing, the current shadow media player and the
 * playing notification. setUp sends AsyncTask work to a paused executor and records every
 * ShadowMediaPlayer as it is created, so the last one recorded is the player in use. openQueue
 * writes the searched songs into the queue playlist before building the activity, and settle must
 * run after each step before anything is asserted. Tests that make songs fail register exceptions
 * or media info for a URI before any player opens that URI.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.PlayerState;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;
import com.belsavia.tinytunes.service.MusicPlaybackService;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The queue tab and MusicPlaybackService. StartSongTask runs on a paused executor, so each step
 * (its background part, then the player's callbacks on the main looper) is taken in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class}, qualifiers = "h900dp")
public class QueuePlaybackTest {

    // Holds AsyncTask work until settle or runNext runs it, so a test can stop between a task's
    // background part and its result on the main looper.
    private final PausedExecutorService background = new PausedExecutorService();
    // The create listener fills this list in creation order. Tests read the last entry as the
    // current player and compare sizes to tell whether a new player was made.
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainApplication app;
    private MainActivity activity;
    private MusicPlaybackService service;
    private List<Song> songs;
    private View root;

    @Before
    public void setUp() {
        Host.setUp();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The service is read once, after Host.setUp, from the static playbackService field of
        // MediaButtonIntentReceiver rather than through a binding.
        service = MusicPlaybackService.MediaButtonIntentReceiver.playbackService;
        // The tests expect three queued songs, as the "(1/3)" notification shows: the mira search
        // gives the first two and tides adds the third. The list stays mutable so addLocalSong can
        // append a fourth.
        songs = search("mira");
        songs.add(search("tides").get(0));
    }

    @SuppressWarnings("unchecked")
    private static List<Song> search(String term) {
        // searchSongs is called with 1 as its second argument; the result map carries the song
        // list under the key "songs", and these casts are what the unchecked warning covers.
        Map<String, Object> result = (Map<String, Object>) SongSource.VK.serviceInstance.searchSongs(term, 1).getResult();
        return (List<Song>) result.get("songs");
    }

    /** Queues the songs as search's add-to-queue does and opens the Queue tab. */
    private void openQueue() {
        // The queue rows go into the database before the activity is built, so the queue fragment
        // finds them when it first loads.
        app.getDataHelper().addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, songs);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.queue_tab)).setup().get();
        // root is the queue fragment's view, and every helper below looks up ids only inside it.
        root = activity.getQueueView().getView();
        settle();
    }

    /** Runs queued background work and the main looper until both are quiet. */
    private void settle() {
        // Running the main looper can queue new background work, for example the task that opens
        // the next song after a completion. The loop therefore repeats until the executor has
        // nothing left.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    private void addLocalSong() {
        // The song has only a title and a content URI, with no artist and no stream. Its row later
        // shows no artist and no stream icon, and playing it counts as fully buffered.
        Song local = new Song();
        local.setTitle("Home Tape");
        local.setUri("content://media/external/audio/media/7");
        songs.add(local);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private void advance(int millis) {
        // Moving the main looper clock also moves the playing shadow player's position. Advancing
        // by SONG_DURATION_MS therefore reaches the song's end, and settle then runs the work that
        // follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private ListView list() {
        return root.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible position.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int playingRow() {
        // Scans the on-screen rows for a visible playing icon; the inner assert fails if a second
        // row shows one, and -1 means no row does.
        int found = -1;
        for (int i = 0; i < list().getChildCount(); i++) {
            if (list().getChildAt(i).findViewById(R.id.playing_icon).getVisibility() == View.VISIBLE) {
                assertEquals("one playing row", -1, found);
                found = i + list().getFirstVisiblePosition();
            }
        }
        return found;
    }

    /** Asserts the player plays the queue's song at this index, in the service, list and player. */
    private void assertPlaying(int index) {
        assertEquals(PlayerState.PLAYING, service.getState());
        assertEquals(songs.get(index).getTitle(), app.getCurrentSong().getTitle());
        // The newest shadow is the player in use because the list grows in creation order. Its
        // source URI must be the queued song's URI.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isReallyPlaying());
        assertEquals(songs.get(index).getUri(), player.getSourceUri().toString());
        assertEquals(index, playingRow());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());
    }

    private Notification notification() {
        // Looks up the shadow notification manager's notification with PLAYING_NOTIFICATION_ID,
        // which is null when none has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MainApplication.PLAYING_NOTIFICATION_ID);
    }

    private CharSequence notificationInfo() {
        // The info text shows the position as "(n/total)" with n counted from 1, and this returns
        // null when no notification is up, as after a pause or stop.
        return notification() == null ? null : notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    private String status() {
        TextView status = root.findViewById(R.id.player_status_message);
        // A hidden status view reads as "", so tests compare against "" when they expect no
        // message.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    @Test
    public void rowsShowTheQueueAndMarkThePlayingSongPastId127() {
        app.getDataHelper().getDb().execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('song', 300)");
        addLocalSong();
        openQueue();
        assertEquals(4, list().getCount());
        assertEquals("1 - " + songs.get(0).getTitle(), text(row(0), R.id.song_title));
        assertEquals("Mira Vale", text(row(0), R.id.artist));
        assertEquals(songs.get(0).getLength(), text(row(0), R.id.song_duration));
        assertEquals("4 - Home Tape", text(row(3), R.id.song_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.song_stream).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.song_stream).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.artist).getVisibility());
        // Before anything plays, row 0 already carries the playing mark.
        assertEquals(0, playingRow());

        click(R.id.play);
        assertTrue(app.getCurrentSong().getId() > 300);
        assertPlaying(0);

        // Tapping a row plays it; a song on the device counts as fully buffered.
        list().performItemClick(row(3), 3, list().getItemIdAtPosition(3));
        settle();
        assertEquals(3, playingRow());
        assertEquals("content://media/external/audio/media/7", players.get(players.size() - 1).getSourceUri().toString());
        assertEquals(100, ((SeekBar) root.findViewById(R.id.seekbar)).getSecondaryProgress());
        // Row 3 is the fourth of four songs, so the 1-based info text reads "(4/4)".
        assertEquals("(4/4)", notificationInfo());
    }

    @Test
    public void threeSearchedSongsPlayInOrderThroughNextAndPrevious() {
        openQueue();
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(0);
        assertEquals("(1/3)", notificationInfo());
        click(R.id.next);
        assertPlaying(1);
        assertEquals("(2/3)", notificationInfo());
        assertEquals(songs.get(1).getTitle(), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.string.queue_tab, shadowOf(notification().contentIntent).getSavedIntent().getIntExtra("tab", 0));
        click(R.id.previous);
        assertPlaying(0);
        // With repeat off, previous on the first song stays on song 0 instead of wrapping to the
        // last.
        click(R.id.previous);
        assertPlaying(0);

        click(R.id.pause);
        assertEquals(PlayerState.PAUSED, service.getState());
        assertFalse(players.get(players.size() - 1).isReallyPlaying());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        assertNull(notificationInfo());
        // Resuming from a pause must reuse the same player, so the number of players created does
        // not change.
        int created = players.size();
        click(R.id.play);
        assertEquals(created, players.size());
        assertPlaying(0);
        assertEquals("(1/3)", notificationInfo());

        // A song that ends moves on; the end of the queue stops with repeat off.
        advance(Host.SONG_DURATION_MS);
        assertPlaying(1);
        click(R.id.next);
        assertPlaying(2);
        // Song 2 is the last of three, so its end leaves the service stopped, shows the play
        // button again and clears the notification.
        advance(Host.SONG_DURATION_MS);
        assertEquals(PlayerState.STOPPED, service.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        assertNull(notificationInfo());
    }

    @Test
    public void controlsDoNothingWhileThePlayerServiceIsGone() {
        openQueue();
        click(R.id.play);
        ComponentName name = new ComponentName(app, MusicPlaybackService.class);
        // Every bound connection is told the service disconnected, while the service object keeps
        // playing. The clicks that follow must change nothing, so song 0 still plays.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(name);
        }
        click(R.id.next);
        click(R.id.previous);
        click(R.id.pause);
        assertPlaying(0);
    }

    @Test
    public void repeatCyclesOffAllOneAndReplays() {
        openQueue();
        View repeat = root.findViewById(R.id.repeat);
        // Each click moves repeat one step, from off to all (repeat_on), from all to one
        // (repeat_one_on), and from one back to off (the plain icon). The step is checked by the
        // resource the button's background was built from.
        int[] drawables = {R.drawable.ic_media_repeat_on, R.drawable.ic_media_repeat_one_on, R.drawable.ic_media_repeat};
        for (int drawable : drawables) {
            click(R.id.repeat);
            assertEquals(drawable, shadowOf(repeat.getBackground()).getCreatedFromResId());
        }

        // The fourth click sets repeat all again, so next on the last row, index 2, wraps to song
        // 0.
        click(R.id.repeat);
        list().performItemClick(row(2), 2, list().getItemIdAtPosition(2));
        settle();
        assertPlaying(2);
        click(R.id.next);
        assertPlaying(0);

        // One more click sets repeat one. When song 0 ends a new player is created for it, so the
        // count rises by exactly one and song 0 plays again.
        click(R.id.repeat);
        int created = players.size();
        advance(Host.SONG_DURATION_MS);
        assertEquals(created + 1, players.size());
        assertPlaying(0);
    }

    @Test
    public void shufflePicksUnplayedSongsAndPreviousWalksBack() {
        openQueue();
        click(R.id.shuffle);
        assertTrue(root.findViewById(R.id.shuffle).isSelected());
        click(R.id.play);
        assertPlaying(0);
        Set<String> played = new HashSet<>();
        played.add(app.getCurrentSong().getTitle());
        click(R.id.next);
        // With shuffle on, next picks a song that has not played yet, which Set.add returning true
        // shows. With three songs, two nexts cover them all.
        String second = app.getCurrentSong().getTitle();
        assertTrue(played.add(second));
        click(R.id.next);
        String third = app.getCurrentSong().getTitle();
        assertTrue(played.add(third));
        assertEquals(PlayerState.PLAYING, service.getState());

        // Previous walks back through the order the songs played in, third to second to first, and
        // next then replays that history forward instead of shuffling again.
        click(R.id.previous);
        assertEquals(second, app.getCurrentSong().getTitle());
        click(R.id.previous);
        assertEquals(songs.get(0).getTitle(), app.getCurrentSong().getTitle());
        click(R.id.next);
        assertEquals(second, app.getCurrentSong().getTitle());
        click(R.id.next);
        assertEquals(third, app.getCurrentSong().getTitle());
        assertEquals(PlayerState.PLAYING, service.getState());
    }

    @Test
    public void seekMovesThePlayerAndTheTimesShow() {
        openQueue();
        click(R.id.play);
        SeekBar seekbar = root.findViewById(R.id.seekbar);
        // Each frame Robolectric draws moves its clock by the frame delay, and the playing song's
        // position with it, so frames take no time between the seek and the check.
        Duration frameDelay = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        seekbar.setProgress(50);
        shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
        settle();
        // Progress 50 of the bar's 100 seeks to half the song, SONG_DURATION_MS / 2 on the player.
        assertEquals(Host.SONG_DURATION_MS / 2, players.get(players.size() - 1).getCurrentPositionRaw());
        // Puts the saved frame delay back, so later frames move the clock as before.
        ShadowChoreographer.setFrameDelay(frameDelay);
        // The monitor may have read the position just before the seek; its next round shows both.
        Host.waitUntil(() -> "1:40".equals(text(root, R.id.progress_time)) && seekbar.getProgress() == 50);
        // 3:20 is 200 seconds, so half of it is the 1:40 awaited above.
        assertEquals("3:20", text(root, R.id.duration));
    }

    @Test
    public void unplayableSongShowsFailedAndPlaybackMovesOn() {
        // Registered before openQueue, so opening song 0's URI throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(songs.get(0).getUri()), new IOException("no such file"));
        openQueue();
        // The click is not settled. runNext runs only the start task's background part and idle
        // delivers its result, so the FAILED state and its message can be seen before playback
        // moves on.
        root.findViewById(R.id.play).performClick();
        background.runNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.FAILED, service.getState());
        assertEquals(activity.getString(R.string.failed_playing), status());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        // Settling runs the follow-up task that opens song 1, and the failure message then clears.
        settle();
        assertPlaying(1);
        assertEquals("", status());
    }

    @Test
    public void statusShowsLoadingAndTheThirdFailureInARowStops() {
        // A preparation delay of -1 keeps the shadow player from ever preparing on its own, so
        // "loading" stays up until invokePreparedListener below.
        ShadowMediaPlayer.MediaInfo slow = new ShadowMediaPlayer.MediaInfo(Host.SONG_DURATION_MS, -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.get(0).getUri()), slow);
        openQueue();
        click(R.id.play);
        assertEquals(activity.getString(R.string.loading), status());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());
        players.get(players.size() - 1).invokePreparedListener();
        settle();
        assertEquals("", status());
        // The state is set directly on the service to show the buffering message without any
        // player event.
        service.setState(PlayerState.BUFFERING);
        settle();
        assertEquals(activity.getString(R.string.buffering), status());

        // With repeat all: song 2 errors once playing (onError), songs 3 and 1 can't be opened.
        // The third failure in a row stays failed and opens nothing more.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Host.SONG_DURATION_MS, 0);
        // The error is scheduled 1 ms into playback with what 1 and extra 0. A preparation delay
        // of 0 makes song 1 prepare at once, so advance(1) reaches the error.
        broken.scheduleErrorAtOffset(1, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.get(1).getUri()), broken);
        ShadowMediaPlayer.addException(DataSource.toDataSource(songs.get(2).getUri()), new IOException());
        // Song 0's URI now fails to open too, so wrapping back to it after song 2 is the third
        // failure in a row.
        ShadowMediaPlayer.addException(DataSource.toDataSource(songs.get(0).getUri()), new IOException());
        // One click turns repeat from off to all, so playback wraps from song 2 back to song 0.
        click(R.id.repeat);
        click(R.id.next);
        advance(1);
        // The count is taken after the third failure; advancing a whole song length afterwards
        // must create no further player.
        int created = players.size();
        assertEquals(PlayerState.FAILED, service.getState());
        assertEquals(songs.get(0).getTitle(), app.getCurrentSong().getTitle());
        assertEquals(activity.getString(R.string.failed_playing), status());
        advance(Host.SONG_DURATION_MS);
        assertEquals(created, players.size());
    }

    @Test
    public void dragMovesASongInTheQueue() {
        openQueue();
        click(R.id.play);
        View from = row(0);
        View to = row(2);
        // DOWN, MOVE and UP share x and come 50 ms apart; y0 and y2 are the vertical centres of
        // rows 0 and 2, so the drag carries song 0 onto position 2.
        long time = SystemClock.uptimeMillis();
        float x = 10;
        float y0 = from.getTop() + from.getHeight() / 2f;
        float y2 = to.getTop() + to.getHeight() / 2f;
        list().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y0, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y2, 0));
        settle();
        // Song 0 moves to position 2 and the other two shift up one, and the playing mark follows
        // song 0 to row 2.
        assertEquals("1 - " + songs.get(1).getTitle(), text(row(0), R.id.song_title));
        assertEquals("2 - " + songs.get(2).getTitle(), text(row(1), R.id.song_title));
        assertEquals("3 - " + songs.get(0).getTitle(), text(row(2), R.id.song_title));
        assertEquals(2, playingRow());
    }

    private ActionMode selectRows(int... positions) {
        for (int position : positions) {
            // Clicking a row's checkbox handle selects it. After settle, the app holds the action
            // mode that selecting started.
            row(position).findViewById(R.id.checkbox_handle).performClick();
        }
        settle();
        return app.getActionMode();
    }

    @Test
    public void deleteSelectedRemovesSongsAndStopsTheCurrentOne() {
        openQueue();
        click(R.id.play);
        // Deleting row 1, which is not the playing song, leaves two rows with song 0 still
        // playing.
        ActionMode mode = selectRows(1);
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        settle();
        assertEquals(2, list().getCount());
        assertPlaying(0);

        // Select all comes from the options menu and reuses the app's action mode, whose title
        // formats the count of 2. Deleting the playing song along with the rest stops the player,
        // shows the empty view and ends the mode.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_queue));
        mode = app.getActionMode();
        assertEquals(activity.getString(R.string.selected, 2), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        settle();
        assertEquals(PlayerState.STOPPED, service.getState());
        assertFalse(players.get(players.size() - 1).isReallyPlaying());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty).getVisibility());
        assertNull(app.getActionMode());
        // The empty view's button switches the activity to tab 2.
        click(R.id.empty_library_button);
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void downloadSelectedQueuesTheStreamedSongs() {
        addLocalSong();
        openQueue();
        ActionMode mode = selectRows(0, 1);
        // Long-clicking row 0 clears the check its handle set, as the assert shows, and row 3 is
        // the local song. The download action then puts only song 1 in the downloads playlist, so
        // the local song is not queued.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, list().getItemIdAtPosition(0));
        list().getOnItemLongClickListener().onItemLongClick(list(), row(3), 3, list().getItemIdAtPosition(3));
        assertFalse(((CheckBox) row(0).findViewById(R.id.song_checkbox)).isChecked());
        mode.getMenu().performIdentifierAction(R.id.song_download, 0);
        assertEquals(List.of(songs.get(1).getTitle()), downloadTitles());
        Intent started;
        // Started services are skipped until the download service's intent, since the playback
        // service may have been started first.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(SongDownloadService.class.getName()));
        // The download is done once the song's title plus ".mp3" exists in TINYTUNES_SONG_PATH and
        // the downloads playlist is empty again.
        File file = new File(SettingsManager.TINYTUNES_SONG_PATH, songs.get(1).getTitle() + ".mp3");
        Host.waitUntil(() -> file.exists() && downloadTitles().isEmpty());
        assertSame(activity.getDownloadView(), activity.getCurrentFragment());
    }

    private List<String> downloadTitles() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = app.getDataHelper().getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_DOWNLOADS);
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            // Collects the title column of each downloads playlist row.
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    private void press(int keyCode) {
        // A key press sends ACTION_DOWN and then ACTION_UP, each as a media-button broadcast
        // settled on its own.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            settle();
        }
    }

    @Test
    public void mediaButtonKeysControlPlayback() {
        openQueue();
        // PLAY_PAUSE toggles: it starts song 0 from a stopped queue and pauses a playing one,
        // while PLAY after STOP starts song 0 again.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(0);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.PAUSED, service.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlaying(0);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(1);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(0);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlayerState.PAUSED, service.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(0);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlayerState.STOPPED, service.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlaying(0);
    }

    @Test
    public void noisyAudioPauses() {
        openQueue();
        click(R.id.play);
        // The becoming-noisy broadcast pauses playback and shows the play button again.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertEquals(PlayerState.PAUSED, service.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void audioFocusLossPausesOrStopsAndGainResumes() {
        openQueue();
        click(R.id.play);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last audio focus request, which the service made when
        // playback started, so the test can call it directly.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the gain that follows resumes song 0.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        assertEquals(PlayerState.PAUSED, service.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertPlaying(0);

        // Ducking clears the transient pause, so the next gain does not resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertEquals(PlayerState.PAUSED, service.getState());

        click(R.id.play);
        // A permanent loss stops playback and abandons focus with the same listener, and a gain
        // after that leaves the player stopped with no notification.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        settle();
        assertEquals(PlayerState.STOPPED, service.getState());
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertEquals(PlayerState.STOPPED, service.getState());
        assertNull(notificationInfo());
    }
}
