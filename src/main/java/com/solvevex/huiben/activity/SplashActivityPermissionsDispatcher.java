/*
 * Routes SplashActivity's permission check. If all four permissions are already held, it calls
 * onCreateAction at once; otherwise it requests them under request code 0. When the result comes
 * back, it picks the grant, denied or never-ask-again handler.
 */
package com.solvevex.huiben.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  private static final int REQUEST_ONCREATEACTION = 0;

  private static final String[] PERMISSION_ONCREATEACTION = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

  private SplashActivityPermissionsDispatcher() {
  }

  static void onCreateActionWithPermissionCheck(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCREATEACTION)) {
      target.onCreateAction();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_ONCREATEACTION, REQUEST_ONCREATEACTION);
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONCREATEACTION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onCreateAction();
        } else {
          // After a refusal, having no rationale to show means the user blocked further prompts,
          // so the never-ask handler runs instead of the plain denied one.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONCREATEACTION)) {
            target.onPermissionNeverAskAgain();
          } else {
            target.onPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }
}
