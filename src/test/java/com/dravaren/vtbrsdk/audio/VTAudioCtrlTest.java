package com.dravaren.vtbrsdk.audio;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/** The priority rule: a voice item plays only at or above the priority of the voice playing. */
@RunWith(RobolectricTestRunner.class)
public class VTAudioCtrlTest {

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
        ctrl.playSysAudio(item("sys_bs_book.mp3", 1, 0));
        assertEquals("welcome_audios1_2.mp3", url("voicePlayer"));
        ctrl.playSysAudio(item("sys_br_ef_cover.mp3", 3, 0));
        assertEquals("sys_br_ef_cover.mp3", url("effectPlayer"));
        ctrl.playSysAudio(item("sys_bs_book.mp3", 1, 600));
        assertEquals("sys_bs_book.mp3", url("voicePlayer"));
    }

    @Test
    public void oneLowerVoiceRefusesTheWholeBatchAndALowerPageIsRefused() {
        ctrl.playSysAudios(new AudioItem[]{item("welcome_audios1_1.mp3", 3, 0), item("sys_bs_book.mp3", 1, 0)});
        assertEquals("null", url("effectPlayer"));
        assertEquals("welcome_audios1_2.mp3", url("voicePlayer"));
        PageAudio lower = new PageAudio();
        lower.priority = 500;
        lower.voiceItems = new AudioItem[]{item("sys_bs_book.mp3", 1, 500)};
        ctrl.playPageAudio(lower);
        assertEquals("welcome_audios1_2.mp3", url("voicePlayer"));
    }

    private static AudioItem item(String asset, int type, int priority) {
        return new AudioItem.Builder().setUrl(asset).setSrcType(1).setType(type).setPriority(priority).build();
    }

    private String url(String channel) {
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "mAudioWrapper"), channel);
        return String.valueOf(ReflectionHelpers.<Object>getField(ReflectionHelpers.getField(player, "mPlayer"), "mUrl"));
    }
}
