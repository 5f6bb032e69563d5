/*
 * Robolectric tests of the Audio screen's voice clips against TrackingServer. They cover paging
 * and pull-to-refresh loading, the record command with its download and playback, deletion, and
 * the record command timing out. Two tests call the pieces directly: AudioDownloader and
 * FileStorage for saving and failure, and MListView for its pull states. setUp resets the server
 * and the AppConfig singleton before each test, and TestSupport.waitUntil drives the main looper
 * while replies arrive on other threads.
 */
package com.fw.audio;

import static com.fw.gps.xinmai.chb.TestSupport.app;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;
import com.fw.gps.xinmai.chb.activity.Audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    /** A finger moving down in small steps: once the list is at its top, the pull starts. */
    private static void pull(MListView list, int distance) {
        // Every event shares downTime t. Moves come every 20 px from y 20 up to distance, so
        // pull(list, 20) sends one move and pull(list, 3000) sends 150.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        for (int y = 20; y <= distance; y += 20) {
            list.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
    }

    private static void release(MListView list, int distance) {
        long t = SystemClock.uptimeMillis();
        // The finger lifts at the final y, so the list judges the whole pulled distance.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, distance, 0));
    }

    private static ChatAudioAdapter clips(MListView list) {
        // The list wraps its adapter in a HeaderViewListAdapter because of its header, so the clip
        // adapter has to be unwrapped.
        return (ChatAudioAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void clipsPageRecordPlayAndDelete() throws Exception {
        TestSupport.loggedInWithDevice(103);
        Audio audio = Robolectric.buildActivity(Audio.class).setup().get();
        MListView list = (MListView) audio.findViewById(R.id.listview);
        // The first load holds 30 clips.
        waitUntil(() -> clips(list).getCount() == 30);
        VoiceRecord newest = (VoiceRecord) clips(list).getItem(29);
        // Index 29, the last of those 30, carries the highest id the server holds, so the newest
        // clip sits at the bottom.
        assertEquals(server.voices.keySet().stream().mapToInt(i -> i).max().getAsInt(), Integer.parseInt(newest.getId()));

        list.setSelection(0);
        // Scrolling to the top and letting the looper run 100 ms puts the list at its top before
        // the pull, which only then starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        pull(list, 3000);
        release(list, 3000);
        // A 3000 px pull passes the refresh threshold, and the refresh adds 5 clips, taking the
        // count from 30 to 35.
        waitUntil(() -> clips(list).getCount() == 35);

        audio.findViewById(R.id.btn_command).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = audio.getString(R.string.commandsendsuccess);
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The recording arrives as a 36th clip, at index 35.
        waitUntil(() -> clips(list).getCount() == 36);
        VoiceRecord recorded = (VoiceRecord) clips(list).getItem(35);

        File saved = new File(app().getExternalFilesDir("file"), "TestRecord/" + recorded.getId() + ".wav");
        // ShadowMediaPlayer can only play a data source it has MediaInfo for; this one lasts 3000
        // ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = clips(list).getView(35, null, list);
        row.findViewById(R.id.rl).performClick();
        // Tapping the row downloads the clip to the saved path and plays it, which the adapter
        // reports through playingPath.
        waitUntil(() -> saved.getAbsolutePath().equals(clips(list).playingPath));
        // 30 * 800 + 44 is 24044 bytes, where 44 is the size of a canonical WAV header.
        assertEquals(30 * 800 + 44, saved.length());

        clips(list).getView(0, null, list).findViewById(R.id.rl).performLongClick();
        // The id is read after the long click but before the confirmation, while item 0 is still
        // the clip being deleted.
        String oldest = ((VoiceRecord) clips(list).getItem(0)).getId();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> clips(list).getCount() == 35);
        // Deleting removes the clip both from the list (36 down to 35) and from the server.
        assertTrue(!server.voices.containsKey(Integer.parseInt(oldest)));
    }

    @Test
    public void unansweredRecordCommandTimesOutWithoutHoldingTheScreen() throws Exception {
        TestSupport.loggedInWithDevice(103);
        // The device ignores commands, so the screen's polls for an answer never succeed.
        server.devices.get(103).answersCommands = false;
        Audio audio = Robolectric.buildActivity(Audio.class).setup().get();
        audio.findViewById(R.id.btn_command).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String timeout = audio.getString(R.string.commandsendtimeout);
        long start = System.currentTimeMillis();
        // four polls 5 s apart on the screen's clock, none of them sleeping on its thread
        waitUntil(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
        // At 250 ms of looper time per turn, 5 s of polling takes 20 turns, each with only a 20 ms
        // real sleep, so the timeout arrives well within 10 real seconds.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void downloaderSavesOnceAndReportsFailure() throws Exception {
        String url = server.url() + "/voice/" + server.voices.keySet().iterator().next() + ".wav";
        // The downloader's return codes: 0 when it saves the file, -2 when the same name is
        // downloaded again, and -1 for a clip the server lacks.
        assertEquals(0, AudioDownloader.download(url, "TestRecord/", "a.wav"));
        assertEquals(-2, AudioDownloader.download(url, "TestRecord/", "a.wav"));
        assertEquals(-1, AudioDownloader.download(server.url() + "/voice/missing.wav", "TestRecord/", "b.wav"));

        // a copy cut off partway keeps no file, so the next tap downloads again
        InputStream cut = new InputStream() {
            private int sent;

            @Override
            public int read() throws IOException {
                // The stream gives 10 'x' bytes and then throws.
                if (sent++ < 10) return 'x';
                throw new IOException("connection lost");
            }
        };
        assertNull(new FileStorage().saveStream("TestRecord/", "c.wav", cut));
        // saveStream returns null and leaves no partial file behind.
        assertFalse(new FileStorage().fileExists("TestRecord/c.wav"));
    }

    @Test
    public void pullShowsReleaseAndRefreshStates() {
        // The list is built on its own, with an empty attribute set and no activity.
        MListView list = new MListView(app(), Robolectric.buildAttributeSet().build());
        AtomicInteger refreshes = new AtomicInteger();
        list.setOnRefreshListener(refreshes::incrementAndGet);
        // The header's tip text is reached through the view holding the loading animation, via its
        // root view.
        TextView tip = (TextView) ((View) list.loadingAnimation.getCallback()).getRootView().findViewById(R.id.txtHeadTip);

        // A 20 px pull stays below the threshold: the tip shows down_load and release does not
        // refresh.
        pull(list, 20);
        assertEquals(app().getString(R.string.down_load), tip.getText().toString());
        release(list, 20);
        assertEquals(0, refreshes.get());

        // A 3000 px pull passes the threshold. The tip shows loosen_load while held, and release
        // refreshes exactly once and shows load.
        pull(list, 3000);
        assertEquals(app().getString(R.string.loosen_load), tip.getText().toString());
        release(list, 3000);
        assertEquals(1, refreshes.get());
        assertEquals(app().getString(R.string.load), tip.getText().toString());
        list.finishRefresh();
        // finishRefresh returns the header to its resting down_load text.
        assertEquals(app().getString(R.string.down_load), tip.getText().toString());
    }
}
