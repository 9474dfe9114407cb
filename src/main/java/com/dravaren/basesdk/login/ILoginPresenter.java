/*
 * Contract for license login: authLicense reports through the callback, and getInitFlag tells
 * whether setup finished.
 */
package com.dravaren.basesdk.login;

import android.content.Context;

import com.dravaren.basesdk.api.InitializeCallback;

public interface ILoginPresenter {
  void authLicense(Context context, String license, InitializeCallback callback);

  boolean getInitFlag();

  void exit();
}
