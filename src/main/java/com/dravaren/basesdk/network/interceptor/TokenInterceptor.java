/*
 * Passes each request on, then reads the response body as text without consuming it and parses its
 * code field. When that code is 1001, it runs a re-login through VTNetworkProxy and sends the
 * original request again with token and Cookie headers taken from LoginInfoStore, returning that
 * second response instead. The second response is returned without inspection, so each call is
 * retried at most once. Bodies that can't be read as text give null, which counts as not expired.
 */
package com.dravaren.basesdk.network.interceptor;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.VTNetworkProxy;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Retries a request once when the server answers with code 1001. The retry carries the token and
 * cookie that LoginInfoStore holds after the re-login, in place of the request's own.
 */
public class TokenInterceptor implements Interceptor {
    private static final String TAG = TokenInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String json = getResponseBody(response);
        boolean tokenExpired = isTokenExpired(json);
        if (tokenExpired) {
            // token过期,然后刷新token,并重新请求
            LogUtils.d(TAG, "自动刷新Token,然后重新请求数据");
            refreshToken();
            // header() replaces any existing token and Cookie values rather than adding second
            // copies; both are read only after refreshToken has returned.
            Request newRequest = chain.request().newBuilder()
                    .header("token", LoginInfoStore.getToken())
                    .header("Cookie", LoginInfoStore.getCookieHeader()).build();
            return chain.proceed(newRequest);
        }
        return response;
    }

    private String getResponseBody(Response response) throws IOException {
        ResponseBody responseBody = response.body();
        final Charset UTF8 = Charset.forName("UTF-8");
        // contentLength is -1 when the length is unknown, so only a declared length of exactly 0
        // skips reading below; a chunked body is still read.
        long contentLength = responseBody.contentLength();
        boolean encoded = bodyEncoded(response.headers());
        String json = null;
        if (!encoded) {
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    // Falls back to UTF-8 when Content-Type names no charset; a charset this
                    // runtime doesn't know makes the body count as unreadable, giving null.
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    return null;
                }
            }
            if (!isPlaintext(buffer)) {
                return null;
            }
            if (contentLength != 0) {
                // Reading from a clone leaves the bytes in the source buffer, so the response
                // returned by intercept still has its full body.
                json = buffer.clone().readString(charset);
            }
        }
        return json;
    }

    /**
     * Starts from a default bean, so null text, a JSON null or malformed JSON all end with code 0
     * and no retry; only a body like {"code":1001} returns true.
     */
    private boolean isTokenExpired(String json) {
        LoginResultBean loginResultBean = new LoginResultBean();
        try {
            LoginResultBean parsed = new Gson().fromJson(json, LoginResultBean.class);
            if (parsed != null) {
                loginResultBean = parsed;
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return loginResultBean.getCode() == 1001;
    }

    private String refreshToken() {
        Log.w(TAG, "refreshToken");

        return VTNetworkProxy.instance().reLogin();
    }

    /**
     * A "gzip" encoding, for example, gives true and the body is left unread; a missing header or
     * "identity" gives false.
     */
    private boolean bodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * Decodes at most 16 code points from a copy of the first 64 bytes, leaving the main buffer
     * untouched. Any control character other than whitespace (a NUL byte, say) means binary; tabs
     * and newlines pass, and a multi-byte character cut at the 64-byte limit also gives false.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * Gson fills code and msg by field name; a response without a code field leaves code at 0.
     */
    class LoginResultBean {

        /**
         * code : 1001: 未登录
         */

        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
