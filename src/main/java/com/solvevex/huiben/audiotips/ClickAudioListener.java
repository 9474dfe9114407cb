/*
 * Base click listener that, on each click, turns off the view's own sound effect, plays the click
 * prompt, records the click by view id and then calls the subclass's click. Subclasses implement
 * click and may override playAudio to change or drop the sound.
 */
package com.solvevex.huiben.audiotips;

import android.view.View;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.feature.MobEventRecord;

/**
 * ClassName: ClickAudioListener
 * Function: 按钮点击声音监听器
 */
public abstract class ClickAudioListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        view.setSoundEffectsEnabled(false);
        playAudio();
        handleMobClickEvent(view);
        click(view);
    }

    public void playAudio() {
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
    }

    private void handleMobClickEvent(View view) {
        MobEventRecord.recordClickEvent(view.getId());
    }

    public abstract void click(View view);
}
