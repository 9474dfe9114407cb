/*
 * Runs the reading screen end to end under Robolectric against StubServer. The auth flag lets the
 * activity start; the steps after the login are then driven by reflection. Page or finger frames
 * in NV21 are pushed through the camera's preview callback until the expected texts, audio or
 * Unity face message appear. Audio state is read by reflection from the players inside
 * VTAudioCtrl, and the avatar state from UnityPlayer's last ChangeFace message. Each test builds
 * its own activity in startReading, and tearDown destroys it unless the test has already done so.
 */
package com.solvevex.huiben.activity;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen after a licensed start, frames through the camera the app opened. */
@RunWith(RobolectricTestRunner.class)
public class VTBRU3dActivityReadingTest {

    /**
     * Set by startReading; a test that destroys the activity itself sets this to null, so tearDown
     * does not destroy it a second time.
     */
    private ActivityController<VTBRU3dActivity> controller;
    private VTBRU3dActivity activity;
    /**
     * The camera the activity opened, taken by reflection from its camera control; frames reach
     * the app only through this camera's preview callback.
     */
    private Camera camera;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aCoverIsRecognisedItsPackDownloadsAndThePagePlays() {
        startReading();
        // 30 s pass with nothing under the camera, and the voice channel must then hold a cover
        // tip.
        TestSupport.idle(30000);
        assertTrue(url("voicePlayer").startsWith("sys_br_showcover_tips"));

        // Each read keeps showing the cover frame of book 1001, page 1, until its condition holds.
        // The book info, download panel, cover picture and page voice are therefore awaited in
        // turn.
        read(1001, 1, "book info", () -> text(R.id.tv_bookName).contains("The Little"));
        assertEquals("作者：Ann Fielder", text(R.id.tv_author));
        assertEquals("出版社：Dravaren Kids Press", text(R.id.tv_publisher));
        read(1001, 1, "the download panel", () -> visible(R.id.ll_download_state));
        read(1001, 1, "the cover picture", () -> ((ImageView) activity.findViewById(R.id.iv_cover_image)).getDrawable() != null);
        // The page voice, the background music and the unzip.txt marker are all looked for under
        // the folder PathUtils gives for book 1001.
        File book = new File(PathUtils.getBookFilesPath(activity, 1001));
        read(1001, 1, "the page voice", () -> url("voicePlayer").equals(book + "/p1_voice.mp3")
                && VTAudioCtrl.getInstance().isVoicePlaying());
        assertTrue(new File(book, "unzip.txt").exists());
        assertEquals(book + "/bgm.mp3", url("bgmPlayer"));
        assertTrue(visible(R.id.ll_read_state));
        // ChangeFace is expected to be 3 while the page voice plays and 1 once the page has ended.
        assertEquals("3", UnityPlayer.getLastMessage("Canvas", "ChangeFace"));
        TestSupport.waitFor("the cover effect after the page effect", 15000, () -> url("effectPlayer").equals("sys_br_ef_cover.mp3"));
        TestSupport.waitFor("the end of the page", 15000, () -> "1".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));
        // Another 30 s of idling after the page ends, and the voice channel must then hold a
        // page-turn tip.
        TestSupport.idle(30000);
        assertTrue(url("voicePlayer").startsWith("sys_br_pageturn_tips"));
    }

    @Test
    public void pauseResumeAndReplayThePageAudio() {
        readCover();
        View playCtrl = activity.findViewById(R.id.iv_play_ctrl);
        playCtrl.performClick();
        // After 400 ms the voice must have stopped and the control's label must have changed.
        TestSupport.idle(400);
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());
        assertEquals("播放", text(R.id.tv_play_ctrl));
        // Five more seconds with the voice paused still leave the face at 3, so a paused page does
        // not count as ended.
        TestSupport.idle(5000);
        assertEquals("3", UnityPlayer.getLastMessage("Canvas", "ChangeFace"));

        // A second click resumes the voice and switches the label back.
        playCtrl.performClick();
        TestSupport.idle(100);
        assertTrue(VTAudioCtrl.getInstance().isVoicePlaying());
        assertEquals("暂停", text(R.id.tv_play_ctrl));
        TestSupport.waitFor("the end of the page", 15000, () -> "1".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));

        // Replay must start page 1's voice again after the page has ended, bringing the face back
        // from 1 to 3.
        activity.findViewById(R.id.iv_replay).performClick();
        TestSupport.waitFor("the page again", 15000, () -> VTAudioCtrl.getInstance().isVoicePlaying()
                && "3".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));
        assertTrue(url("voicePlayer").endsWith("/1001/p1_voice.mp3"));
    }

    @Test
    public void aFingerOnAFramePlaysTheFrameAudio() {
        File book = readCover();
        // Page 2's voice must be playing before the finger frame is shown; that frame is built for
        // the same book and page at 640 by 480, the size of the page frames.
        read(1001, 2, "page 2", () -> url("voicePlayer").equals(book + "/p2_voice.mp3"));
        look(StubServer.fingerFrameNv21(1001, 2, 100, 500, 640, 480), "the hen",
                () -> url("voicePlayer").equals(book + "/p2_hen.mp3") && VTAudioCtrl.getInstance().isVoicePlaying());
        // Page audio and finger audio both go to the voice channel, so only the voice type tells
        // them apart.
        assertEquals(VTAudioCtrl.TYPE_PAGE_FINGER_AUDIO, VTAudioCtrl.getInstance().getCurrentVoiceType());
    }

    @Test
    public void aProviderPagePlaysTheProviderAudio() {
        startReading();
        // The provider audio's full url is built on the string StubServer.start() returns, not on
        // a file in a book folder.
        String audio = StubServer.start() + "files/provider/album-1002/moon-page-3.mp3";
        read(1002, 3, "the provider audio", () -> audio.equals(url("voicePlayer"))
                && VTAudioCtrl.getInstance().isVoicePlaying());
        assertEquals("3", UnityPlayer.getLastMessage("Canvas", "ChangeFace"));
        assertEquals("书名：Moon and S...", text(R.id.tv_bookName));
    }

    @Test
    public void theReadRecordQrCodeAndTheUploadedRecord() throws Exception {
        readCover();
        // The record is only looked at after the page has played to its end, when the face is 1.
        TestSupport.waitFor("the page read", 15000, () -> "1".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));
        activity.findViewById(R.id.iv_readRecord).performClick();
        TestSupport.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The QR image is read back pixel by pixel and decoded with ZXing, so the assertion is on
        // the encoded text, not on the picture.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_readRecord_qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(text.startsWith(StubServer.start() + "readrecord?openId="));

        File records = new File(StubServer.dataDir(), "records");
        // Files already in the server's records folder are noted, so only a record written during
        // this run is checked.
        List<String> before = Arrays.asList(records.exists() ? records.list() : new String[0]);
        // Destroying the screen is what must send the record; controller is set to null so that
        // tearDown skips it.
        controller.pause().stop().destroy();
        controller = null;
        TestSupport.waitFor("the stored record", 15000, () -> records.list() != null && records.list().length > before.size());
        // Among the new files, the first one for book 1001 is checked. The last entry of its pages
        // array must be page 1, with a positive audio start and an end no earlier than the start.
        // If no such file is found, the loop ends and the test fails.
        for (String name : records.list()) {
            JsonObject record = JsonParser.parseString(new String(Files.readAllBytes(new File(records, name).toPath()))).getAsJsonObject();
            if (!before.contains(name) && record.get("bookId").getAsInt() == 1001) {
                JsonObject page = record.getAsJsonArray("pages").get(record.getAsJsonArray("pages").size() - 1).getAsJsonObject();
                assertEquals(1, page.get("pageId").getAsInt());
                assertTrue(page.get("audioEndTime").getAsLong() >= page.get("audioStartTime").getAsLong());
                assertTrue(page.get("audioStartTime").getAsLong() > 0);
                return;
            }
        }
        throw new AssertionError("no record of book 1001");
    }

    /** Starts the reading screen behind the licence and waits until it recognises frames. */
    private void startReading() {
        Application app = TestSupport.device();
        // The flag is saved before setup, so the activity reads it as it starts.
        SharedPrefsUtil.setAppAuthFlag(app, true);
        controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        activity = controller.get();
        // The activity must first flag mInitFailed on its own; only then are the login steps below
        // run by hand.
        TestSupport.waitFor("the licence refusal", 15000, () -> ReflectionHelpers.<Boolean>getField(activity, "mInitFailed"));
        // behind the licence: the login answer's finger switch, then what a granted login does next
        LoginInfoStore.setFingerRead(0);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(VTBaseSDKManager.getInstance(), "mLoginPresenter"), "getDeviceParams");
        // surfaceCreated is called by hand on every callback registered on the preview view's
        // holder, as a real surface would call it.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(activity.findViewById(R.id.sv_preview))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Object recognizer = ReflectionHelpers.getField(activity.getVTBRSDKManager(), "mVTRecognizeMgr");
        // Frames are pushed only once the recognizer's canRecognize flag is true, which follows
        // the welcome.
        TestSupport.waitFor("recognition after the welcome", 15000, () -> ReflectionHelpers.<Boolean>getField(recognizer, "canRecognize"));
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraCtrl"), "mCamera");
        assertNotNull(camera);
    }

    /** Reads the cover of book 1001 until its page voice plays; returns the book folder. */
    private File readCover() {
        startReading();
        File book = new File(PathUtils.getBookFilesPath(activity, 1001));
        // The cover counts as read only when the voice url, the playing state and face 3 all hold
        // together.
        read(1001, 1, "the page voice", () -> url("voicePlayer").equals(book + "/p1_voice.mp3")
                && VTAudioCtrl.getInstance().isVoicePlaying() && "3".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));
        return book;
    }

    /** The page lies under the camera, which keeps delivering frames, until the condition holds. */
    private void read(int bookId, int pageId, String what, BooleanSupplier until) {
        look(StubServer.pageFrameNv21(bookId, pageId, 640, 480), what, until);
    }

    /**
     * The same frame is delivered again on each poll of waitFor, for up to 20 s, so recognition
     * keeps getting frames until the condition holds.
     */
    private void look(byte[] frame, String what, BooleanSupplier until) {
        TestSupport.waitFor(what, 20000, () -> {
            // The frame goes in before the check, so every check follows at least one new frame.
            shadowOf(camera).invokePreviewCallback(frame);
            return until.getAsBoolean();
        });
    }

    /** The last audio given to a channel of VTAudioCtrl (voicePlayer, bgmPlayer, effectPlayer). */
    private static String url(String channel) {
        // mAudioWrapper holds one player per channel, and each player's inner mPlayer keeps the
        // url it was given.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(VTAudioCtrl.getInstance(), "mAudioWrapper"), channel);
        // An unset url becomes the text null rather than a null reference, so callers can call
        // equals and startsWith on it.
        return String.valueOf(ReflectionHelpers.<Object>getField(ReflectionHelpers.getField(player, "mPlayer"), "mUrl"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
