package com.zalrefen.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for the app in Robolectric: it hands started-service intents to the
 * services, connects the activity's bindService calls to the real services' binders and lets
 * MediaPlayer prepare any track, as one of the given length. Its external storage is mounted and
 * it is on a wifi network.
 */
public class Device {

    /**
     * Every track MediaPlayer prepares reports this duration: 125000 ms, two minutes five seconds.
     */
    public static final int TRACK_MILLIS = 125000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Rises by one with each delivered start, across all services, as the system numbers start
     * requests; the first is 1.
     */
    private int startId;

    public Device() {
        // A new process: none of the app's static state is left from an earlier run
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio597016_PlaylistManager.setCurrentPlaylist(null);
        // Mounted external storage and a connected wifi network
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Binders are registered here, before any activity is built, so that the activity's
        // bindService calls find them.
        bindable(new Intent("com.sampledev.songs.ikhits.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Robolectric lists the binds among the started services, though they start none. */
    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        // Creates the service now, so the binder comes from the same instance that deliver() later
        // starts.
        final Service service = controller(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** The one running instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Hands each started-service intent to its service; true when there was one. */
    public boolean deliver() {
        boolean delivered = false;
        // Drains the started-service queue, including intents that a service sends while it
        // handles one. Bind intents are skipped but still count as delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            if (!isBindIntent(intent)) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
        return delivered;
    }

    /**
     * Runs the main looper and the services, the background threads included, until the
     * condition holds; throws after ten seconds.
     */
    public void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is judged only after a pass that delivered nothing, so no start
            // request is still waiting.
            if (!deliver() && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                // Gives other threads time to finish work that they then post to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass on the main looper, as a track plays. */
    public void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Starts whatever the passing time led the app to request.
        deliver();
    }
}
