package com.solvevex.huiben.fragment.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs; each builds its dialog in onCreateDialog.
 */
public class BaseDialogFragment extends DialogFragment {
}
