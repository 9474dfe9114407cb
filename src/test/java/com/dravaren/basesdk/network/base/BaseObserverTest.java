/*
 * Checks how BaseObserver turns a result into either onSuccess or onFailure with a code and a
 * message. Recorder keeps that outcome as a string. The outcome helpers subscribe a Recorder to a
 * one-shot Observable and read the string straight after subscribing. The first test also goes
 * through the real login call, which answers asynchronously, so it polls instead.
 */
package com.dravaren.basesdk.network.base;

import android.accounts.NetworkErrorException;

import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solvevex.huiben.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseObserverTest {

    /** Records "code msg" of a failure, or "ok" of a success. */
    private static class Recorder<T> extends BaseObserver<T> {
        /**
         * Stays null until a callback fires, so the login test treats null as "no answer yet".
         */
        String result;

        @Override
        protected void onFailure(int errorCode, String errorMsg) {
            result = errorCode + " " + errorMsg;
        }

        @Override
        protected void onSuccess(BaseEntity<T> value, long costMills) {
            result = "ok";
        }
    }

    private static String outcome(Observable<BaseEntity<Object>> answer) {
        Recorder<Object> recorder = new Recorder<>();
        // Observable.just and Observable.error with no scheduler emit on the subscribing thread,
        // so result is already set when subscribe returns.
        answer.subscribe(recorder);
        return recorder.result;
    }

    private static String outcome(Throwable error) {
        return outcome(Observable.error(error));
    }

    @Test
    public void serverCodeZeroSucceedsAndOtherCodesFailWithTheServerMessage() {
        TestSupport.device();
        Recorder<Object> login = new Recorder<>();
        // The raw cast lets the Recorder<Object> subscribe to whatever element type loginRx emits.
        VTNetworkProxy.instance().loginRx("licence", "app", "3.1.0", "2.1.0").subscribe((Recorder) login);
        // The login answer comes in on another thread, so this polls for up to 15 s until a
        // callback has written result.
        TestSupport.waitFor("login answer", 15000, () -> login.result != null);
        assertEquals("2001 licence refused", login.result);
        // Gson fills a BaseEntity with code 0 and an empty msg, and a code of 0 must reach
        // onSuccess.
        BaseEntity<Object> zero = new Gson().fromJson("{\"code\":0,\"msg\":\"\"}", BaseEntity.class);
        assertEquals("ok", outcome(Observable.just(zero)));
    }

    @Test
    public void transportAndParseErrorsGiveTheirClientCodes() {
        // Response.error with status 404 gives an HttpException whose message is "HTTP 404
        // Response.error()", and the observer passes that on as errorMsg.
        HttpException http = new HttpException(Response.error(404, ResponseBody.create(null, "")));
        assertEquals(HttpErrCode.CODE_HTTP_EXCEPTION + " HTTP 404 Response.error()", outcome(http));
        assertEquals(HttpErrCode.CODE_PARSE_EXCEPTION + " bad", outcome(new JsonParseException("bad")));
        assertEquals(HttpErrCode.CODE_CONNECT_EXCEPTION + " refused", outcome(new ConnectException("refused")));
        assertEquals(HttpErrCode.CODE_TIMEOUT_EXCEPTION + " slow", outcome(new SocketTimeoutException("slow")));
        assertEquals(HttpErrCode.CODE_TIMEOUT_EXCEPTION + " late", outcome(new TimeoutException("late")));
        assertEquals(HttpErrCode.CODE_NETWORK_ERROR_EXCEPTION + " down", outcome(new NetworkErrorException("down")));
        assertEquals(HttpErrCode.CODE_UNKNOWN_HOST_EXCEPTION + " nowhere", outcome(new UnknownHostException("nowhere")));
        // An exception that matches none of the types above falls back to CODE_ERR_BASE and keeps
        // its own message.
        assertEquals(HttpErrCode.CODE_ERR_BASE + " other", outcome(new IllegalStateException("other")));
    }
}
