/*
 * Stand-in for the host's part that Android does on a device and Robolectric does not: the
 * network (ServerStandIn), the MediaStore (MediaStoreStandIn), what the media player reports for
 * a data source, and binding the app's services. Used by StartExample and by the tests.
 */
package com.belsavia.tinytunes.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.service.MusicPlaybackService;
import com.belsavia.tinytunes.service.SongDownloadService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {

    /**
     * What the simulated player reports for every data source: a 3:20 song, prepared at once.
     */
    public static final int SONG_DURATION_MS = 200000;

    private Host() {
    }

    /**
     * Brings the stand-ins up for this test: the server, an empty MediaStore, an empty song
     * folder, the player's media info, and both services created and bound by their intents.
     */
    public static void setUp() {
        ServerStandIn.start();
        MediaStoreStandIn.register();
        File songDir = new File(SettingsManager.TINYTUNES_SONG_PATH);
        songDir.mkdirs();
        for (File file : songDir.listFiles()) {
            file.delete();
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_DURATION_MS, 0));
        bind(MusicPlaybackService.class);
        bind(SongDownloadService.class);
    }

    /**
     * Creates the service and hands its binder to every bindService call with its intent.
     */
    public static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, giving background threads (searches,
     * downloads, feed fetches) time to post their results. Fails after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
