package com.dravaren.vtbrsdk.audio;

import android.content.Context;

/**
 * Life cycle of the audio parts.
 */
interface IAudioBase {

    void init(Context context);

    void release();
}
