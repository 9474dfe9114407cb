/*
 * Shows an advert layout in an AlertDialog whose image button closes it. The dismiss override
 * calls DialogFragment's dismiss first, then notifies the optional IDialogListener.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.solvevex.huiben.R;
import com.solvevex.huiben.listener.IDialogListener;

public class AdvertDialogFragment extends BaseDialogFragment {
    private IDialogListener dialogListener;

    public void setDialogListener(IDialogListener listener) {
        this.dialogListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only closes that go through this method notify the listener; the close button does, but
        // back-press or an outside touch cancels the dialog without calling dismiss().
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_advert, null);
        rootView.findViewById(R.id.iv_no_need_book).setOnClickListener(view -> {
            dismiss();
        });
        builder.setView(rootView);
        return builder.create();
    }

}
