/*
 * Builds an AlertDialog from the free-book layout and keeps references to its QR image and two
 * text views. The close icon dismisses the dialog through a ClickAudioListener. Because the view
 * is inflated again on every onCreateDialog, the fields point at the views of the latest dialog.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.huiben.R;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.utils.LogUtils;

public class FreeBookDialogFragment extends BaseDialogFragment {
    private static final String TAG = "FreeBookDialogFragment";
    private ImageView ivQrCode;
    private TextView tvFreeBookBottom;
    private TextView tvFreeBookTitle;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.d(TAG, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_free_book,
                null);
        // The lookups must follow inflation, since they search the newly inflated root.
        initChildView(rootView);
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

    /**
     * Stores the child views in fields; each call replaces the references from any earlier dialog.
     */
    private void initChildView(View view) {
        ivQrCode = (ImageView) view.findViewById(R.id.iv_readRecord_qrCode);
        tvFreeBookBottom = (TextView) view.findViewById(R.id.tv_free_book_bottom);
        tvFreeBookTitle = (TextView) view.findViewById(R.id.tv_free_book_title);
    }
}
