/*
 * Shows a QR code for a string passed through show(manager, tag, content). The content is stored
 * after show is called, which works because the dialog is created later when the transaction runs.
 * onCreateDialog then builds or reuses the cached bitmap and sets it on the image. The bitmap and
 * the last encoded content persist across shows of the same instance.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.solvevex.huiben.R;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.QRCodeUtils;
import com.solvevex.huiben.utils.ScreenUtil;

public class ReadRecordDialogFragment extends BaseDialogFragment {
    private static final String TAG = "ReadRecordDialogFragment";
    private ImageView ivQrCode;
    private Bitmap mReadRecordQRCodeBitmap;
    private String mContent;
    private String mInputContent;

    /**
     * show only schedules the transaction, so storing the content afterwards still precedes
     * onCreateDialog; a plain show(manager, tag) leaves the content null.
     */
    public void show(final FragmentManager manager, final String tag, String content) {
        show(manager, tag);
        this.mInputContent = content;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.d(TAG,"");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_read_record,
                null);
        initChildView(rootView);
        // Must follow initChildView, because the size branch in initReadRecordQRCode depends on
        // whether ivQrCode is set.
        initReadRecordQRCode(mInputContent);
        ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
        ImageView ivClose = (ImageView) rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                dismiss();
            }
        });
        builder.setView(rootView);
        return builder.create();
    }

    private void initChildView(View view) {
        ivQrCode = (ImageView) view.findViewById(R.id.iv_readRecord_qrCode);
    }

    // Regenerates the QR bitmap only when none exists yet or the content changed.
    private void initReadRecordQRCode(String content) {
        // Null content is replaced by fixed text so that the encoder and the equals check always
        // get a string.
        if (content == null) {
            content = "invalid url";
        }
        // The first call seeds the cache key. Example: show "A" sets mContent to "A" and builds a
        // bitmap, since none exists; showing "A" again reuses it; showing "B" fails equals, so a
        // new bitmap is built and mContent becomes "B".
        if (mContent == null) {
            mContent = content;
        }
        LogUtils.i(TAG, "mContent = " + mContent);
        if (mReadRecordQRCodeBitmap == null || !mContent.equals(content)) {
            // Without an image view the bitmap is sized at 400 dp on each side, converted to
            // pixels; otherwise it takes the view's current width and height.
            if (ivQrCode == null) {
                mReadRecordQRCodeBitmap = QRCodeUtils.generateBitmap(getActivity(), content,
                        ScreenUtil.dip2px(getActivity(), 400.0F), ScreenUtil.dip2px(getActivity(),
                                400.0F));
            } else {
                mReadRecordQRCodeBitmap = QRCodeUtils.generateBitmap(getActivity(), content,
                        ivQrCode.getWidth(), ivQrCode.getHeight());
            }
            mContent = content;
        }
    }

}
