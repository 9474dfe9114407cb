package com.solvevex.huiben.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.solvevex.huiben.R;
import com.solvevex.huiben.audiotips.ClickAudioListener;

public class CopyrightDialogFragment extends BaseDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A new dialog and view are built on each show, so a reused instance never carries an old
        // view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_copyright,
                null);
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
}
