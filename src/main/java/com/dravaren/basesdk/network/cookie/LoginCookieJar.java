package com.dravaren.basesdk.network.cookie;

import com.dravaren.basesdk.login.info.LoginInfoStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the client server's cookies in LoginInfoStore, keyed by host, so BrsService can send the
 * login cookies by hand (LoginInfoStore.getCookieHeader).
 */
public class LoginCookieJar implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // OkHttp calls this only for responses that set cookies; they replace the host's earlier
        // list.
        LoginInfoStore.putLoginCookie(url.host(), cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return LoginInfoStore.getLoginCookie(url.host());
    }
}
