/*
 * Turns an RxJava stream of BaseEntity responses into two callbacks, onSuccess and onFailure, and
 * times each request. onSubscribe stamps the start time and onNext stamps the end, then routes by
 * the entity's code. Errors from the stream go through handleThrowable, which maps the exception
 * type to an HttpErrCode constant and calls onFailure. onComplete does nothing, so subclasses hear
 * only those two callbacks.
 */
package com.dravaren.basesdk.network.base;

import android.accounts.NetworkErrorException;
import android.net.ParseException;

import com.google.gson.JsonParseException;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.network.entity.BaseEntity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * Retrofit网络请求结果回调统一-统计耗时
 *
 * @param <T>
 */
public abstract class BaseObserver<T> implements Observer<BaseEntity<T>> {

    private static final String TAG = BaseObserver.class.getSimpleName();

    /**
     * Both timestamps are wall-clock milliseconds from System.currentTimeMillis. startAtMillis
     * stays 0 until onSubscribe runs, and each new subscription overwrites it.
     */
    private long startAtMillis = 0;
    private long endAtMills = 0;

    /**
     * 请求失败回调
     *
     * @param errorCode
     * @param errorMsg
     */
    protected abstract void onFailure(int errorCode, String errorMsg);

    /**
     * 请求成功回调
     * @param value
     * @param costMills 耗时统计
     */
    protected abstract void onSuccess(BaseEntity<T> value, long costMills);

    @Override
    public void onSubscribe(Disposable d) {
        startAtMillis = System.currentTimeMillis();
        LogUtils.d(TAG, "startAtMillis=" + startAtMillis);
    }

    @Override
    public void onNext(BaseEntity<T> value) {
        // Elapsed time is end minus start: a start of 1000 and an end of 1350 passes 350 to
        // onSuccess.
        endAtMills = System.currentTimeMillis();
        LogUtils.d(TAG, "endAtMills=" + endAtMills);
        // Only code 0 counts as success. Any other server code reaches onFailure unchanged and
        // with no cost figure, and it shares the errorCode parameter with the local codes from
        // handleThrowable.
        if (value.getCode() == 0) {
            onSuccess(value, endAtMills - startAtMillis);
        } else {
            onFailure(value.getCode(), value.getMsg());
        }
    }

    public long getStartAtMillis() {
        return startAtMillis;
    }

    @Override
    public void onError(Throwable e) {
        handleThrowable(e);
    }

    @Override
    public void onComplete() {
    }

    /**
     * 解析Throwable异常（服务器异常）
     * @param e
     */
    private void handleThrowable(Throwable e) {
        int errorCode;
        // The exception message is passed on as is and can be null.
        String errorMsg = e.getMessage();
        // The first matching branch wins. An exception of none of these types, including any other
        // IOException, falls through to CODE_ERR_BASE.
        if (e instanceof HttpException) {
            //一般就是http 404/500异常
            errorCode = HttpErrCode.CODE_HTTP_EXCEPTION;
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            errorCode = HttpErrCode.CODE_PARSE_EXCEPTION;
            //解析错误
        } else if (e instanceof ConnectException) {
            errorCode = HttpErrCode.CODE_CONNECT_EXCEPTION;
            //连接失败
        } else if (e instanceof TimeoutException || e instanceof SocketTimeoutException) {
            errorCode = HttpErrCode.CODE_TIMEOUT_EXCEPTION;
            //连接超时
        } else if (e instanceof NetworkErrorException) {
            errorCode = HttpErrCode.CODE_NETWORK_ERROR_EXCEPTION;
            //网络连接异常
        } else if (e instanceof UnknownHostException) {
            errorCode = HttpErrCode.CODE_UNKNOWN_HOST_EXCEPTION;
            //未知地址
        } else {
            errorCode = HttpErrCode.CODE_ERR_BASE;
            //请求错误
        }
        onFailure(errorCode, errorMsg);
    }

}
