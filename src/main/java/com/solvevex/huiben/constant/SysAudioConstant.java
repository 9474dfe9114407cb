package com.solvevex.huiben.constant;

import com.dravaren.vtbrsdk.audio.base.AudioItem;

/**
 * System audios played through VTAudioCtrl.playSysAudio(s). Each is the asset named after its
 * field in lower case (array items get "_1", "_2"), e.g. SYS_BS_BOOK is "sys_bs_book.mp3".
 * Spoken tips go to the voice channel (type 1), the button click to the view-click channel
 * (type 4), sound effects to the effect channel (type 3).
 */
public class SysAudioConstant {

    private static final int TYPE_VOICE = 1;
    private static final int TYPE_EFFECT = 3;
    private static final int TYPE_VIEW_CLICK = 4;
    private static final int SRC_ASSETS = 1;

    /**
     * Id of the welcome voice; BRBaseActivity starts recognition when it completes.
     */
    public static final int WELCOME_AUDIO_ID = 1;

    //启动欢迎
    public static final AudioItem WELCOME_AUDIOS_ADVERT = voice("welcome_audios_advert");
    /**
     * A jingle and the welcome voice, on separate channels so they play together.
     */
    public static final AudioItem[] WELCOME_AUDIOS1 = {
            item("welcome_audios1_1", TYPE_EFFECT, 0),
            item("welcome_audios1_2", TYPE_VOICE, WELCOME_AUDIO_ID)};

    //设备注销
    public static final AudioItem SYS_LOGOUT_TIPS = voice("sys_logout_tips");

    //网络
    public static final AudioItem SYS_NETWORK_TIMEOUT = voice("sys_network_timeout");
    public static final AudioItem SYS_NETWORK_DISCONNECTION = voice("sys_network_disconnection");
    public static final AudioItem SYS_STARTUP_NETWORK_OFF = voice("sys_startup_network_off");
    public static final AudioItem SYS_NETWORK_UNSTABLE = voice("sys_network_unstable");
    public static final AudioItem SYS_HTTPERROR_CONNECTFAILED = voice("sys_httperror_connectfailed");
    public static final AudioItem SYS_HTTPERROR_NPAGETIMEOUT = voice("sys_httperror_npagetimeout");

    //apk升级
    public static final AudioItem SYS_STARTUP_UPDATE_START = voice("sys_startup_update_start");
    public static final AudioItem SYS_STARTUP_UPDATE_DOWNLOADFAILED = voice("sys_startup_update_downloadfailed");
    public static final AudioItem[] SYS_APK_DOWNLOAD_TIPS = {
            voice("sys_apk_download_tips_1"), voice("sys_apk_download_tips_2")};

    //绘本资源下载
    public static final AudioItem[] SYS_RES_DOWNLOAD_TIPS = {
            voice("sys_res_download_tips_1"), voice("sys_res_download_tips_2")};

    //识别引导
    public static final AudioItem SYS_BS_BOOK = voice("sys_bs_book");
    public static final AudioItem[] SYS_BR_SHOWCOVER_TIPS = {
            voice("sys_br_showcover_tips_1"), voice("sys_br_showcover_tips_2")};
    public static final AudioItem[] SYS_BR_PAGETURN_TIPS = {
            voice("sys_br_pageturn_tips_1"), voice("sys_br_pageturn_tips_2")};

    //按钮点击
    public static final AudioItem SYS_BTN_EF_CLICK = item("sys_btn_ef_click", TYPE_VIEW_CLICK, 0);

    private static AudioItem voice(String name) {
        return item(name, TYPE_VOICE, 0);
    }

    private static AudioItem item(String name, int type, int id) {
        return new AudioItem.Builder().setUrl(name + ".mp3").setSrcType(SRC_ASSETS).setType(type).setId(id).build();
    }
}
