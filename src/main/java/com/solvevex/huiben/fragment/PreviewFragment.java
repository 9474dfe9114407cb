/*
 * Runs the camera preview page for recognised picture books. It switches among three panels (no
 * book, downloading, reading) and drives a play/pause button. In onActivityCreated the host
 * activity is cast so it can supply the SDK manager and register this fragment as its listener.
 * The activity then pushes recognition results and UI changes through the notify callbacks. Button
 * clicks play a click sound and post delayed messages to AudioDelayHandler, which runs replay or
 * pause on the looper thread. The play control's state is held in its ImageView tag, which is
 * null, TAG_PLAY, TAG_RESUMED or TAG_PAUSED.
 */
package com.solvevex.huiben.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.solvevex.huiben.R;
import com.solvevex.huiben.activity.BRBaseActivity;
import com.solvevex.huiben.activity.BRMainU3dActivity;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.feature.MobEventRecord;
import com.solvevex.huiben.fragment.dialog.BookSearchDialogFragment;
import com.solvevex.huiben.fragment.dialog.FreeBookDialogFragment;
import com.solvevex.huiben.fragment.dialog.ReadRecordDialogFragment;
import com.solvevex.huiben.listener.IMainActivityListener;
import com.solvevex.huiben.preview.VTCameraPreview;
import com.solvevex.huiben.utils.AntiShakeUtils;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.NetworkMonitor;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;

public class PreviewFragment extends BaseFragment implements IMainActivityListener, View.OnClickListener {

    public static final String TAG = "PreviewFragment";
    /**
     * Message codes handled by AudioDelayHandler: replay the page audio, or pause.
     */
    public static final int HANDLER_AUDIO_DELAY = 1;
    public static final int HANDLER_AUDIO_PAUSE = 2;

    /**
     * These boxed values are compared with == in onClick, actionPause and actionResume, so the tag
     * must hold these same objects.
     */
    public static final Integer TAG_PLAY = 1;
    public static final Integer TAG_RESUMED = 2;
    public static final Integer TAG_PAUSED = 3;

    private ReadRecordDialogFragment mReadRecordDialog;
    private FreeBookDialogFragment mFreeBookDialog;
    private BookSearchDialogFragment mBookSearchDialog;

    private VTCameraPreview svPreview;
    private LinearLayout llNoBookState;
    private LinearLayout llDownloadState;
    private LinearLayout llReadState;
    private LinearLayout llBookInfo;

    private ProgressBar pbDownloadProgress;

    /**
     *   滑动未操作，背景变暗设置
     */

    private View viewBg;

    private VTBRSDKManager mVTBRSDKManager;
    /**
     * Latest recognition result. It lets notifyRecognizeResult skip refreshing for the same book,
     * and replayAudio needs it to be non-null.
     */
    private VTBRBookDataModel mRecognizeData;

    private ImageView ivReadCord;
    private ImageView ivPlayCtrl;
    private ImageView ivRePlay;

    private ImageView ivCoverImage;
    private TextView tvBookName;
    private TextView tvAuthor;
    private TextView tvPublisher;

    private TextView tvPlayCtrl;

    /**
     * Created in onCreate; onDestroy clears its pending messages.
     */
    private AudioDelayHandler handler;

    private NetworkMonitor networkMonitor;

    /**
     * Called by MainFragment with its dim overlay view, which is later passed to
     * ProtectEyeModuleUtils.touchWindow when a dialog opens.
     */
    public void setViewBg(View view) {
        this.viewBg = view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtils.i(TAG, "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, so the click handlers set up in initView can post to it
        // straight away.
        handler = new AudioDelayHandler();
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.i(TAG, "");
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        // 关闭硬件加速
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        networkMonitor = new NetworkMonitor(mActivity);
        // Both casts throw ClassCastException if the host activity is not of these types.
        mVTBRSDKManager = ((BRMainU3dActivity) mActivity).getVTBRSDKManager();
        ((BRBaseActivity) mActivity).setActivityListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any replay or pause still waiting in the 300 ms delay so it cannot run on a
        // destroyed fragment.
        handler.removeCallbacksAndMessages(null);
    }

    private void initView(View view) {
        mReadRecordDialog = new ReadRecordDialogFragment();
        mFreeBookDialog = new FreeBookDialogFragment();
        mBookSearchDialog = new BookSearchDialogFragment();

        llNoBookState = (LinearLayout) view.findViewById(R.id.ll_no_book_state);
        llDownloadState = (LinearLayout) view.findViewById(R.id.ll_download_state);
        llReadState = (LinearLayout) view.findViewById(R.id.ll_read_state);

        llBookInfo = (LinearLayout) view.findViewById(R.id.ll_book_info);
        pbDownloadProgress = (ProgressBar) view.findViewById(R.id.pb_download_progress);
        tvBookName = (TextView) view.findViewById(R.id.tv_bookName);
        tvAuthor = (TextView) view.findViewById(R.id.tv_author);
        tvPublisher = (TextView) view.findViewById(R.id.tv_publisher);
        ivCoverImage = (ImageView) view.findViewById(R.id.iv_cover_image);

        ivReadCord = (ImageView) view.findViewById(R.id.iv_readRecord);
        // The button is disabled before opening, and showReadRecordDialog re-enables it on every
        // exit path, which blocks a second tap while the dialog opens.
        ivReadCord.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                ivReadCord.setEnabled(false);
                showReadRecordDialog();
            }
        });
        initLeftEarView(view.findViewById(R.id.ll_left_ear_container));

        ivPlayCtrl = (ImageView) view.findViewById(R.id.iv_play_ctrl);
        ivRePlay = (ImageView) view.findViewById(R.id.iv_replay);
        tvPlayCtrl = (TextView) view.findViewById(R.id.tv_play_ctrl);
        ivRePlay.setOnClickListener(this);
        ivPlayCtrl.setOnClickListener(this);
        svPreview = (VTCameraPreview) view.findViewById(R.id.sv_preview);
        svPreview.setSurfaceStateCallback(((BRMainU3dActivity) mActivity).getSurfaceStateCallback());
        // Runs last because it touches the panels, the book info and the play control found above.
        showNoBookState();
    }

    private void initLeftEarView(View container) {
        LinearLayout llEmpty = container.findViewById(R.id.ll_left_ear_empty);
        RelativeLayout rlHht = container.findViewById(R.id.rl_left_ear_hht);
        // The left-ear container always shows its empty variant.
        rlHht.setVisibility(View.GONE);
        llEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the parent fragment manager, unlike the other dialogs, which use the child manager.
     */
    private void showBookSearchDialog(View view) {
        mBookSearchDialog.show(getFragmentManager(), BookSearchDialogFragment.class.getSimpleName());
    }

    @Override
    public void notifyRecognizeResult(VTBRBookDataModel data) {
        // Ignores results that arrive before the views exist or that carry no book info.
        if (data == null || llBookInfo == null || data.bookInfo == null) {
            return;
        }
        llBookInfo.setVisibility(View.VISIBLE);
        // Text and cover are refreshed only when no book was shown yet or the book id changed, so
        // repeated results for the same book do not reload the cover.
        if (mRecognizeData == null || mRecognizeData.bookId != data.bookId) {
            // Titles longer than 10 characters are cut, for example a 12-character name becomes
            // its first 10 characters plus "...".
            String bookName = generateBookName(data.bookInfo.getBookName(), 10);
            tvBookName.setText(getString(R.string.book_name, bookName));
            tvPublisher.setText(getString(R.string.publisher, data.bookInfo.getPublisher()));
            tvAuthor.setText(getString(R.string.author, data.bookInfo.getAuthor()));
            Picasso.get().load(data.bookInfo.getThumbnailCoverImage()).into(ivCoverImage);
        }
        // Stored even for the same book, so replayAudio always sees the latest data.
        mRecognizeData = data;
    }

    @Override
    public void notifyUIChange(int index, int type) {
        LogUtils.d(TAG, "index=" + index + ", type=" + type);
        // Example: notifyUIChange(45, -3) shows the download panel with the bar at 45. For -2,
        // only index 3 switches to the reading panel, and any other index is ignored.
        switch (type) {
            // 下载进度
            case -3:
                showDownloadState();
                LogUtils.d(TAG, "progress=" + index);
                LogUtils.d(TAG, "check1=" + llDownloadState.getVisibility());
                pbDownloadProgress.setProgress(index);
                break;
            // 状态变化
            case -2:
                if (index == 3) {
                    resetPlayCtrl();
                    // resetPlayCtrl cleared the tag, so it is set to TAG_PLAY here to let the
                    // first pause click pass the check in actionPause.
                    ivPlayCtrl.setTag(TAG_PLAY);
                    showReadState();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyResetPlayCtrl() {
        resetPlayCtrl();
    }

    /**
     * Length counts UTF-16 chars. A string of exactly count characters is returned unchanged, and
     * a null origin throws NullPointerException.
     */
    private String generateBookName(String origin, int count) {
        StringBuilder sb = new StringBuilder();
        if (origin.length() > count) {
            sb.append(origin.substring(0, count)).append("...");
        } else {
            sb.append(origin);
        }
        return sb.toString();
    }

    private void showReadRecordDialog() {

        ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, viewBg);

        // Each early return re-enables the button disabled in the click listener.
        if (mReadRecordDialog == null) {
            ivReadCord.setEnabled(true);
            return;
        }
        // Skips showing when the dialog is already attached, which prevents adding the same
        // fragment twice.
        if (mReadRecordDialog.isAdded()) {
            ivReadCord.setEnabled(true);
            return;
        }
        mReadRecordDialog.show(getChildFragmentManager(), "ReadRecordDialogFragment", VTBaseSDKManager.getInstance().getReadRecordQRUrl());
        ivReadCord.setEnabled(true);
    }

    private void showFreeBookDialog() {
        ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, viewBg);
        if (mFreeBookDialog == null) {
            return;
        }
        // Same guard as showReadRecordDialog: an already attached dialog is not shown again.
        if (mFreeBookDialog.isAdded()) {
            return;
        }
        mFreeBookDialog.show(getChildFragmentManager(), "FreeBookDialogFragment");
    }

    /**
     * Each of the three show methods leaves exactly one of the download, read and no-book panels
     * visible.
     */
    private void showDownloadState() {
        llDownloadState.setVisibility(View.VISIBLE);
        llReadState.setVisibility(View.GONE);
        llNoBookState.setVisibility(View.GONE);
    }

    private void showReadState() {
        llDownloadState.setVisibility(View.GONE);
        llReadState.setVisibility(View.VISIBLE);
        llNoBookState.setVisibility(View.GONE);
    }

    private void showNoBookState() {
        llDownloadState.setVisibility(View.GONE);
        llReadState.setVisibility(View.GONE);
        llNoBookState.setVisibility(View.VISIBLE);
        // INVISIBLE hides the book info but keeps its layout space. The reset clears any
        // play/pause state left from an earlier book.
        llBookInfo.setVisibility(View.INVISIBLE);
        resetPlayCtrl();
    }

    @Override
    public void onClick(View view) {

        // Repeated taps that AntiShakeUtils treats as invalid are dropped before any sound or
        // message.
        if (AntiShakeUtils.isInvalidClick(view)) {
            return;
        }
        // The view is re-enabled at the end of this same call. The posted work runs later, so this
        // only guards the switch below.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.iv_replay:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // Replay runs 300 ms later through the handler, after the click sound has started.
                handler.sendEmptyMessageDelayed(HANDLER_AUDIO_DELAY, 300);
                break;
            case R.id.iv_play_ctrl:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // 播放
                if (VTAudioCtrl.getInstance().isVoicePlaying()) {
                    handler.sendEmptyMessageDelayed(HANDLER_AUDIO_PAUSE, 300);
                }
                // 暂停
                else {
                    if (ivPlayCtrl.getTag() == TAG_PAUSED) {
                        actionResume();
                    }
                }
                break;
        }
        view.setEnabled(true);

    }

    /**
     * 当前页重听
     */
    private void replayAudio() {
        // Needs both the SDK manager from the activity and a recognised book.
        if (mVTBRSDKManager == null || mRecognizeData == null) {
            return;
        }
        // With no network, nothing is replayed and no event is recorded.
        if (networkMonitor.checkNetworkAvailable()) {
            VTAudioCtrl.getInstance().replayPageAudio();
            MobEventRecord.recordClickEvent(R.id.iv_replay);
            resetPlayCtrl();
        }
    }


    /**
     * 暂停音频播放
     */
    private void actionPause() {
        // Accepts only TAG_PLAY or TAG_RESUMED. The button is switched to its paused look, the
        // event is recorded and all audio is paused.
        if (ivPlayCtrl.getTag() != null && (ivPlayCtrl.getTag() == TAG_PLAY || ivPlayCtrl.getTag() == TAG_RESUMED)) {
            ivPlayCtrl.setTag(TAG_PAUSED);
            ivPlayCtrl.setImageResource(R.mipmap.ic_play);
            tvPlayCtrl.setText("播放");
            MobEventRecord.recordClickEvent(MobEventRecord.VIEW_ID_PUASE_AUDIO);
            ((BRBaseActivity)mActivity).pauseAllAudio();
        }
    }

    private void actionResume() {
        // The reverse of actionPause, accepted only from TAG_PAUSED.
        if (ivPlayCtrl.getTag() != null && ivPlayCtrl.getTag() == TAG_PAUSED) {
            ivPlayCtrl.setTag(TAG_RESUMED);
            ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
            tvPlayCtrl.setText("暂停");
            MobEventRecord.recordClickEvent(MobEventRecord.VIEW_ID_RESUME_AUDIO);
            ((BRBaseActivity)mActivity).resumeAllAudio();
        }
    }


    /**
     * Guards against calls such as notifyResetPlayCtrl arriving before initView. With a null tag,
     * neither actionPause nor actionResume acts until notifyUIChange sets TAG_PLAY.
     */
    private void resetPlayCtrl() {
        if (ivPlayCtrl == null) {
            return;
        }
        ivPlayCtrl.setTag(null);
        ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
        tvPlayCtrl.setText("暂停");
    }

    /**
     * A non-static inner Handler bound to the looper of the thread that runs onCreate. It calls
     * the fragment's private methods directly, which is why onDestroy clears its queue.
     */
    public class AudioDelayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLER_AUDIO_DELAY:
                    replayAudio();
                    break;
                case HANDLER_AUDIO_PAUSE:
                    actionPause();
                    break;
                default:
                    break;
            }
        }

    }

}
