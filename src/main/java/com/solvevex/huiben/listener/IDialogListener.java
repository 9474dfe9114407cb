package com.solvevex.huiben.listener;

/**
 * Show and dismiss notifications of a dialog, e.g. the advert dialog.
 */
public interface IDialogListener {

    void onShow();

    void onDismiss();
}
