/*
 * Sends analytics events for user actions by turning a view or page id into a fixed event name and
 * sending it through the base SDK with a CLICK, OPEN or CLOSE state. The three public record
 * methods each choose a state and forward it to record. That method looks the id up in a static
 * map and sends nothing for ids the map lacks.
 */
package com.solvevex.huiben.feature;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.solvevex.huiben.R;
import com.solvevex.huiben.utils.LogUtils;

import java.util.HashMap;

public class MobEventRecord {

    private static final String TAG = "MobEventRecord";

    public static final int VIEW_ID_MIN_PAGE = 1;
    public static final int VIEW_ID_PREVIEW_PAGE = 0;

    public static final int VIEW_ID_PUASE_AUDIO = 1001;
    public static final int VIEW_ID_RESUME_AUDIO = 1002;

    /**
     * Keys mix generated resource ids with small constants, where 0 and 1 are the pager page
     * positions that MainFragment passes to recordOpenEvent. A later put with a key already
     * present replaces the earlier name.
     */
    private static final HashMap<Integer, String> EVENT_ID_MAP = new HashMap<Integer, String>() {
        {
            put(R.id.iv_no_need_book, "click_minpage_btn_freebook");
            put(R.id.iv_readRecord, "click_minpage_btn_bookreport");
            put(R.id.switch_eye, "click_btn_burgermenu_protectioneyemode");
            put(R.id.iv_setting, "click_btn_burgermenu");
            put(R.id.ll_feedback, "click_btn_burgermenu_feedback");
            put(R.id.ll_copyright, "click_btn_burgermenu_copyright");

            //左右滑动界面
            put(VIEW_ID_MIN_PAGE, "exposure_minpage");
            put(VIEW_ID_PREVIEW_PAGE, "exposure_previewpage");

            //听读界面
            put(R.id.iv_replay, "click_btn_previewpage_rereading");
            put(VIEW_ID_PUASE_AUDIO, "click_btn_previewpage_pause");
            put(VIEW_ID_RESUME_AUDIO, "click_btn_previewpage_play");

        }
    };


    private enum MobEventState {
        CLICK,
        OPEN,
        CLOSE,
    }

    /**
     * 统计用户行为
     */
    public static void recordClickEvent(int viewId) {
        record(viewId, MobEventState.CLICK);
    }

    public static void recordOpenEvent(int viewId) {
        record(viewId, MobEventState.OPEN);
    }

    public static void recordCloseEvent(int viewId) {
        record(viewId, MobEventState.CLOSE);
    }

    /**
     * Builds a fresh parameter map on each call, so every event carries exactly one "state" entry.
     */
    private static void record(int viewId, MobEventState state) {
        HashMap<String, String> map = new HashMap<>();
        // String.valueOf on the enum gives its constant name, for example "OPEN".
        map.put("state", String.valueOf(state));
        // An id not in EVENT_ID_MAP is dropped here without logging or sending anything.
        if (EVENT_ID_MAP.containsKey(viewId)) {
            //自定义事件
            LogUtils.d(TAG, "eventID=" + EVENT_ID_MAP.get(viewId) + ", state=" + state);
            VTBaseSDKManagerExt.getInstance().recordMotionEvent(EVENT_ID_MAP.get(viewId), map);
        }
    }
}
