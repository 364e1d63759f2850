/*
 * Holds the helpers the notification tests import, and a test that plays a two-item playlist and
 * prints the notification after each button press. item builds metadata and registers the source
 * with ShadowMediaPlayer. play sends playFromMediaId through a controller, and press fires a
 * notification button. After play and press, the main looper is idled so that all posted work has
 * run before the caller reads notification 103.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * The start: runs MusicService as its host would, plays a two-item playlist of section "12" and
 * prints the notification after each press of its buttons.
 * Run with: mvn -q test -Dtest=MusicServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    static MediaMetadataCompat item(String section, String id, String title, String art) {
        String uri = "file:///music/" + id + ".mp3";
        // Registers a 180000 ms duration with no preparation delay, so the shadow player can
        // prepare this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The media id holds the section, and the item id goes under __UNFORMATTED_ID__. The art
        // under __LARGE_THUMBNAIL__ may be null.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist of " + title)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist-" + section)
                .putString("__UNFORMATTED_ID__", id)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    /** Plays the items from the first through a controller on the service's session */
    static MediaControllerCompat play(MusicService service, MediaMetadataCompat... items) {
        // A new controller on each call, connected through the session token set in the service's
        // onCreate.
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        Bundle extras = new Bundle();
        // Always starts at index 0. The media id passed is the first item's section, which
        // MusicService does not read when a playlist is given.
        extras.putParcelableArrayList("__PLAYLIST__", new ArrayList<>(java.util.Arrays.asList(items)));
        extras.putInt("__INDEX__", 0);
        controller.getTransportControls().playFromMediaId(items[0].getString("__SECTION_ID__"), extras);
        // Lets the session callback and the shadow player's preparation run, so playback has
        // started when the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static Notification notification(MusicService service) {
        // Gives null when notification 103 has not been posted.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    /** Presses the notification's button of that title */
    static void press(MusicService service, String title) throws Exception {
        // There is no break, so every button with that title is sent. When no title matches,
        // nothing is sent and nothing is reported.
        for (Notification.Action action : notification(service).actions)
            if (action.title.toString().equals(title))
                action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String step, Notification n) {
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : n.actions)
            actions.append(" [").append(action.title).append(']');
        System.out.println(step + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
    }

    @Test
    public void run() throws Exception {
        MusicService service = Robolectric.setupService(MusicService.class);
        play(service, item("12", "34", "First track", null), item("12", "35", "Second track", null));
        print("start", notification(service));
        press(service, "Pause");
        print("after Pause", notification(service));
        press(service, "Next");
        print("after Next", notification(service));
    }
}
