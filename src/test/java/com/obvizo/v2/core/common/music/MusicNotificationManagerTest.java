/*
 * Robolectric tests that play items on a freshly created MusicService through
 * MusicServiceExample's helpers, then read notification 103 from the shadow NotificationManager.
 * They check the notification's text, the order of its buttons, the foreground state, the channel,
 * the deep link in its content intent and the large-icon fallbacks. They also check how the
 * per-section settings change playback and buttons. The helpers titles, title and pixel read the
 * current notification, so they throw NullPointerException when none is posted.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceExample.item;
import static com.obvizo.v2.core.common.music.MusicServiceExample.notification;
import static com.obvizo.v2.core.common.music.MusicServiceExample.play;
import static com.obvizo.v2.core.common.music.MusicServiceExample.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.toutousch.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own service, already past
     * onCreate.
     */
    private final ServiceController<MusicService> serviceController = Robolectric.buildService(MusicService.class).create();
    private final MusicService service = serviceController.get();

    /**
     * Keeps the buttons in notification order, so the assertions check order as well as presence.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification(service).actions)
            titles.add(action.title.toString());
        return titles;
    }

    private String title() {
        return notification(service).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Each call replaces the playlist with one section-12 item carrying the given art, then
     * samples the centre pixel of the large icon.
     */
    private int pixel(String art) {
        play(service, item("12", "34", "First", art));
        Bitmap icon = notification(service).getLargeIcon().getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void playingShowsItsNotificationInTheForeground() {
        // Two items played from index 0 should show Pause and Next but no Previous, matching the
        // actions setState publishes for mIndex 0.
        play(service, item("12", "34", "First", null), item("12", "35", "Second", null));
        Notification n = notification(service);
        assertEquals("First", title());
        assertEquals("Artist of First", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Pause", "Next"), titles());
        // Same id that the notification() helper reads.
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(n, shadowOf(service).getLastForegroundNotification());
        assertEquals("media_channel", n.getChannelId());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("media_channel").getImportance());
    }

    @Test
    public void disabledSectionPlaysWithoutNotification() {
        // Section 13 is expected to play without posting a notification or entering the
        // foreground.
        MediaControllerCompat controller = play(service, item("13", "34", "First", null));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertNull(notification(service));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notificationFollowsTheSession() {
        MediaControllerCompat.TransportControls controls =
                play(service, item("12", "34", "First", null), item("12", "35", "Second", null)).getTransportControls();
        controls.pause();
        // Runs the work posted on the main looper, so the session callback and the notification
        // update happen before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Play", "Next"), titles());
        controls.skipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", title());
        // On the last of two items, Previous appears and Next goes.
        assertEquals(List.of("Previous", "Pause"), titles());
        controls.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping leaves the foreground, but the notification stays posted and still shows the
        // stopped item.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Second", title());
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        MediaControllerCompat controller = play(service, item("12", "34", "First", null), item("12", "35", "Second", null));
        // press sends the button's PendingIntent, so these checks go through the notification
        // rather than the controller.
        press(service, "Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        press(service, "Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("First", title());
        press(service, "Next");
        assertEquals("Second", controller.getMetadata().getDescription().getTitle().toString());
        press(service, "Previous");
        assertEquals("First", controller.getMetadata().getDescription().getTitle().toString());
    }

    @Test
    public void liveStopButtonResetsOrStopsAsTheSectionSays() throws Exception {
        // Reads the private mPlayer field by reflection, so the name must match MusicService's
        // field.
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        play(service, item("10", "34", "Live", null));
        // In section 10 the first button shows the stop icon, though titled Pause. The IDLE state
        // afterwards is what mPlayer.reset() leaves, the ACTION_RESET path, while section 11 ends
        // STOPPED, the onStop path.
        assertEquals(R.drawable.ic_stop_white_24dp, notification(service).actions[0].getIcon().getResId());
        press(service, "Pause");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        // A second play on the same service replaces the playlist.
        play(service, item("11", "35", "Live", null));
        press(service, "Pause");
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void tappingOpensTheSplashscreenWithTheDeepLink() throws Exception {
        play(service, item("12", "34", "First", null));
        // Sending the content intent starts the activity, which the application shadow records for
        // getNextStartedActivity.
        notification(service).contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), started.getComponent().getClassName());
        // Built from the scheme, "#!section=" plus __SECTION_ID__ ("12") and "&item=" plus
        // __UNFORMATTED_ID__ ("34").
        assertEquals("toutousch://#!section=12&item=34", started.getDataString());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() {
        play(service, item("12", "34", "First", null));
        // destroy runs onDestroy, which calls stopNotification, so notification 103 should be
        // gone.
        serviceController.destroy();
        assertNull(notification(service));
    }

    @Test
    public void linkIsEmptyWithoutItemId() throws Exception {
        // With no item id, the link is expected to be empty rather than carry the scheme.
        play(service, item("12", null, "First", null));
        notification(service).contentIntent.send();
        assertEquals("", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void largeIconIsTheArtElseTheDefaultElseTheAppIcon() throws Exception {
        // Writes a 4x4 red PNG to a temporary file, so the file URI resolves to a readable image.
        File art = File.createTempFile("art", ".png");
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(art)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Color.RED, pixel(art.toURI().toString()));
        // An unreadable URL and a null one are expected to give two different fallback colours at
        // the centre.
        assertEquals(Color.rgb(240, 240, 240), pixel("file:///missing.png"));
        assertEquals(Color.rgb(30, 110, 200), pixel(null));
    }

    @Test
    public void sectionMissingFromSettingsIsNeitherLiveNorDisabled() {
        // A section id outside the settings should still post a notification, with the pause icon
        // rather than the live stop icon.
        play(service, item("99", "34", "First", null));
        assertEquals(R.drawable.ic_pause_white_24dp, notification(service).actions[0].getIcon().getResId());
    }
}
