package com.solvevex.huiben.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Plain dialog telling the child the book is being searched for; closed by its button.
 */
public class BookSearchDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("正在查找绘本，请把绘本封面放在镜头下")
                .setPositiveButton("关闭", (dialog, which) -> dismiss())
                .create();
    }
}
