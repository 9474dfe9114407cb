/*
 * Stand-in for the maker's native licence library (liblicense.so), which cannot be had here.
 * It grants nothing: it only joins its inputs into the "<license>|<appCode>" form that
 * LoginPresenter splits; it holds no key, and the licence server stand-in refuses every login.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_dravaren_basesdk_login_LicenseGenerator_nGenerateLicense(JNIEnv *env, jobject self,
                                                                   jstring inputKey, jstring deviceId,
                                                                   jstring deviceName) {
  const char *key = inputKey ? (*env)->GetStringUTFChars(env, inputKey, NULL) : NULL;
  const char *id = deviceId ? (*env)->GetStringUTFChars(env, deviceId, NULL) : NULL;
  const char *name = deviceName ? (*env)->GetStringUTFChars(env, deviceName, NULL) : NULL;
  char out[1024];
  snprintf(out, sizeof out, "%s:%s|%s", key ? key : "", id ? id : "", name ? name : "");
  if (key) (*env)->ReleaseStringUTFChars(env, inputKey, key);
  if (id) (*env)->ReleaseStringUTFChars(env, deviceId, id);
  if (name) (*env)->ReleaseStringUTFChars(env, deviceName, name);
  return (*env)->NewStringUTF(env, out);
}
