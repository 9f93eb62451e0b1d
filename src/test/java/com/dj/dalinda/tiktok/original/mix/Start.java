package com.dj.dalinda.tiktok.original.mix;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a screen from its launcher entry under Robolectric (the host), with Device playing the
 * device's part, plays its first track and prints what the screen shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        device.service(AudioService.class);
        Activity screen = device.launch(System.getProperty("screen", "Audio299622")).get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        device.run();

        System.out.println("Screen: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            TextView title = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
            TextView description = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.description);
            System.out.println("  " + (i + 1) + ". " + title.getText() + " - " + description.getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    }
}
