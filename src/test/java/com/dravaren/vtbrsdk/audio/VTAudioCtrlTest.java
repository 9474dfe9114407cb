/*
 * Exercises the VTAudioCtrl singleton, which is initialised before each test and released after
 * it. setUp starts a page reading audio of priority 600, so each test begins with a voice already
 * playing. The url helper reads a channel player's current url through private fields and gives
 * "null" when nothing is set. In these tests items of type 1 land on voicePlayer and items of type
 * 3 on effectPlayer. Two further tests cover pieces below the controller: cancelling calls in
 * HimalayaService, and the player switching and releasing in VTMediaPlayer.
 */
package com.dravaren.vtbrsdk.audio;

import android.media.MediaPlayer;
import android.os.HandlerThread;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.audio.base.VTMediaPlayer;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaService;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The priority rule (a voice item plays only at or above the priority of the voice playing), playlists and the players. */
@RunWith(RobolectricTestRunner.class)
public class VTAudioCtrlTest {

    /**
     * The same instance serves every test, which is why tearDown releases it and setUp initialises
     * it again.
     */
    private final VTAudioCtrl ctrl = VTAudioCtrl.getInstance();

    @Before
    public void setUp() {
        ctrl.init(RuntimeEnvironment.getApplication());
        PageAudio page = new PageAudio();
        page.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
        page.priority = 600;
        page.voiceItems = new AudioItem[]{item("welcome_audios1_2.mp3", 1, 600)};
        ctrl.playPageAudio(page);
    }

    @After
    public void tearDown() {
        ctrl.release();
    }

    @Test
    public void aLowerVoiceIsRefusedWhileOtherChannelsAndAnEqualVoicePlay() {
        // A voice item of priority 0 is refused while the priority 600 page plays, so the voice
        // url stays the same.
        ctrl.playSysAudio(item("sys_bs_book.mp3", 1, 0));
        assertEquals("welcome_audios1_2.mp3", url("voicePlayer"));
        // An effect of type 3 plays even at priority 0, since the priority rule applies to the
        // voice channel.
        ctrl.playSysAudio(item("sys_br_ef_cover.mp3", 3, 0));
        assertEquals("sys_br_ef_cover.mp3", url("effectPlayer"));
        // Equal priority, 600 against 600, is enough to replace the playing voice.
        ctrl.playSysAudio(item("sys_bs_book.mp3", 1, 600));
        assertEquals("sys_bs_book.mp3", url("voicePlayer"));
    }

    @Test
    public void oneLowerVoiceRefusesTheWholeBatchAndALowerPageIsRefused() {
        // The batch holds an effect and a priority 0 voice. Because the voice is lower, the effect
        // is refused as well and the effect channel stays "null".
        ctrl.playSysAudios(new AudioItem[]{item("welcome_audios1_1.mp3", 3, 0), item("sys_bs_book.mp3", 1, 0)});
        assertEquals("null", url("effectPlayer"));
        assertEquals("welcome_audios1_2.mp3", url("voicePlayer"));
        PageAudio lower = new PageAudio();
        lower.priority = 500;
        lower.voiceItems = new AudioItem[]{item("sys_bs_book.mp3", 1, 500)};
        // A page of priority 500 is below the 600 that is playing, so the old voice keeps playing.
        ctrl.playPageAudio(lower);
        assertEquals("welcome_audios1_2.mp3", url("voicePlayer"));
    }

    @Test
    public void aVoiceListOfMoreThanTenPlaysOnPastAnItemThatFails() throws Exception {
        PageAudio page = new PageAudio();
        page.priority = 600;
        // Eleven items, one more than ten. The first one has no asset, and the test waits for the
        // item after it to reach the voice player.
        page.voiceItems = new AudioItem[11];
        Arrays.fill(page.voiceItems, item("sys_bs_book.mp3", 1, 600));
        page.voiceItems[0] = item("no_such_audio.mp3", 1, 600);
        ctrl.playPageAudio(page);
        TestSupport.waitFor("the next item", 5000, () -> "sys_bs_book.mp3".equals(url("voicePlayer")));
    }

    @Test
    public void anotherThreadSeesTheVoicePlaying() throws Exception {
        TestSupport.waitFor("voice playing", 5000, ctrl::isVoicePlaying);
        // Reads isVoicePlaying from a fresh thread once the test thread has seen true, and expects
        // true there as well.
        Future<Boolean> playing = Executors.newSingleThreadExecutor().submit(ctrl::isVoicePlaying);
        TestSupport.waitFor("the other thread", 5000, playing::isDone);
        assertTrue(playing.get());
    }

    @Test
    public void cancelAllCancelsAProviderRequestAlreadyRunning() throws Exception {
        // The socket accepts connections into its backlog but never answers, so the call stays
        // running until something cancels it.
        try (ServerSocket silent = new ServerSocket(0)) {
            HimalayaService service = ReflectionHelpers.getField(ctrl, "mHimalayaService");
            OkHttpClient client = ReflectionHelpers.getField(service, "mOkHttpClient");
            Call call = client.newCall(new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort()).build());
            Executors.newSingleThreadExecutor().submit(call::execute);
            // Waits until the dispatcher counts the call as running, so cancelAll meets a call
            // that is in flight rather than one still queued.
            TestSupport.waitFor("the running call", 5000, () -> client.dispatcher().runningCallsCount() == 1);
            service.cancelAll();
            assertTrue(call.isCanceled());
        }
    }

    @Test
    public void aMediaPlayerClipStopsTheOldOneAndReleaseReleasesTheLast() throws Exception {
        // ShadowMediaPlayer needs media info for each data source before it can play it; this
        // provider supplies default info for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        VTMediaPlayer player = new VTMediaPlayer();
        player.init(RuntimeEnvironment.getApplication());
        HandlerThread thread = ReflectionHelpers.getField(player, "mHandlerThread");
        player.playAudio(new AudioItem.Builder().setUrl("http://127.0.0.1/a.mp3").setSrcType(3).build());
        // playAudio posts to the player's own handler thread, and idling that looper runs the
        // posted work.
        shadowOf(thread.getLooper()).idle();
        MediaPlayer first = ReflectionHelpers.getField(player, "mMediaPlayer");
        player.playAudio(new AudioItem.Builder().setUrl("http://127.0.0.1/b.mp3").setSrcType(3).build());
        shadowOf(thread.getLooper()).idle();
        MediaPlayer second = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        // The pool is read before release. join returns once release has ended the handler thread,
        // and awaitTermination waits up to 5 s for the pool to finish.
        ExecutorService releaser = ReflectionHelpers.getField(player, "mCachedThreadPool");
        player.release();
        thread.join();
        releaser.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    private static AudioItem item(String asset, int type, int priority) {
        return new AudioItem.Builder().setUrl(asset).setSrcType(1).setType(type).setPriority(priority).build();
    }

    private String url(String channel) {
        // String.valueOf turns a missing url into "null", which is the value the assertions
        // compare against.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "mAudioWrapper"), channel);
        return String.valueOf(ReflectionHelpers.<Object>getField(ReflectionHelpers.getField(player, "mPlayer"), "mUrl"));
    }
}
