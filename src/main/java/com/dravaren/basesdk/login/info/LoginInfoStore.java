/*
 * Holds login state for the whole process in static fields: cookie lists per key, the token and
 * open id, a huibenUrl value and a finger-read flag. The token and open id getters turn null into
 * an empty string, so request code can pass them straight into headers. getCookieHeader builds a
 * Cookie header from the cookies of the first key ever stored.
 */
package com.dravaren.basesdk.login.info;

import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * 登录相关信息存储
 */
public class LoginInfoStore {
    private static final String TAG = "LoginInfoStore";
    /**
     * Keyed by whatever string the caller passes; a later put for the same key replaces the whole
     * list rather than merging into it.
     */
    private static Map<String, List<Cookie>> cookiesMap = new HashMap<>();
    /**
     * Fixed by the first putLoginCookie call and never changed afterwards, so cookies stored under
     * later keys are never used by getCookieHeader.
     */
    private static String loginHost = null;
    private static String token = null;
    private static String openId = null;
    private static String huibenUrl = null;
    /**
     * Starts at -1, which counts as disabled; only a value of 0 enables finger reading.
     */
    private static int fingerRead = -1;

    public static void putLoginCookie(String key, List<Cookie> cookies) {
        if (loginHost == null) {
            loginHost = key;
        }
        if (cookiesMap.get(key) != null) {
            cookiesMap.remove(key);
        }
        cookiesMap.put(key, cookies);
    }

    public static List<Cookie> getLoginCookie(String key) {
        List<Cookie> cookieList = cookiesMap.get(key);
        // Never returns null: an unknown key, including a null key before any cookie is stored,
        // yields a new empty list, while a known key yields the stored list itself.
        return cookieList == null ? new ArrayList<>() : cookieList;
    }

    public static String getCookieHeader() {
        List<Cookie> cookies = getLoginCookie(loginHost);
        if (cookies.isEmpty()) {
            return "";
        }
        return cookieHeader(cookies);
    }

    private static String cookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        // Joins name=value pairs with "; ", so cookies a=1 and b=2 give "a=1; b=2"; attributes
        // such as domain or expiry are left out.
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    public static String getToken() {
        if (token == null) {
            return "";
        }
        return token;
    }

    public static void setToken(String token) {
        LoginInfoStore.token = token;
    }

    public static String getOpenId() {
        if (openId == null) {
            return "";
        }
        return openId;
    }

    public static void setOpenId(String openId) {
        LoginInfoStore.openId = openId;
    }

    /**
     * Unlike the token and open id, this can return null until a device edge config response has
     * set it.
     */
    @Nullable
    public static String getHuibenUrl() {
        return huibenUrl;
    }

    public static void setHuibenUrl(String huibenUrl) {
        LoginInfoStore.huibenUrl = huibenUrl;
    }

    public static void setFingerRead(int fingerRead) {
        LoginInfoStore.fingerRead = fingerRead;
    }

    public static boolean isFingerReadEnable() {
        return fingerRead == 0;
    }
}
