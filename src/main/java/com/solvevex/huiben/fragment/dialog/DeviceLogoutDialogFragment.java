/*
 * Asks the user whether to keep reading or exit the app after the device has been logged out. Both
 * buttons share onClick. "Continue" dismisses the dialog and then calls onContinueRead. "Exit"
 * calls onExitApp and leaves the dialog open. Without a listener, "Continue" still dismisses and
 * "Exit" does nothing.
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

public class DeviceLogoutDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private ILogoutDialogListener dialogListener;

    public void setDialogListener(ILogoutDialogListener listener) {
        this.dialogListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_logout,
                null);
        rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rootView.findViewById(R.id.btn_continue_read).setOnClickListener(this);
        rootView.findViewById(R.id.btn_exit_app).setOnClickListener(this);
        builder.setView(rootView);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.btn_continue_read:
                dismiss();
                if (dialogListener != null) {
                    dialogListener.onContinueRead();
                }
                break;
            // This branch does not dismiss the dialog, so closing it is left to the listener.
            case R.id.btn_exit_app:
                if (dialogListener != null) {
                    dialogListener.onExitApp();
                }
                break;
        }
    }

    /**
     * Callbacks for the host to act on the user's choice; both are optional because the listener
     * may be null.
     */
    public interface ILogoutDialogListener {
        void onContinueRead();

        void onExitApp();
    }

}
