/*
 * Runs the audio screen under Robolectric as a test that prints instead of asserting. It builds
 * the activity, waits with Device.await until the list shows rows, and prints the screen. It then
 * taps a row, waits until AudioService reports Playing, and prints the screen again.
 */
package com.zalrefen.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the audio screen in Robolectric, lets the device do its part, and prints what the screen
 * shows; then taps the second track and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Must come before the activity is built, because its constructor clears static state and
        // registers the service binders that the activity's bindService calls receive.
        final Device device = new Device();
        final Audio597016 screen = Robolectric.buildActivity(Audio597016.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        device.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        print(screen);

        // Index 1 is the second row on screen; await then keeps delivering started-service intents
        // until the service's state is Playing.
        list.getChildAt(1).performClick();
        device.await(() -> device.service(AudioService.class).isPlaying());
        print(screen);
    }

    private static void print(Audio597016 screen) {
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        final RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView row = (TextView) list.getChildAt(i);
            System.out.println((row.isSelected() ? " > " : "   ") + row.getText());
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title));
        System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        // The play button's visibility stands for the player state: visible prints play, anything
        // else prints pause.
        System.out.println("Button: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static String text(Audio597016 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
