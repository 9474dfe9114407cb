/*
 * Fetches an album's audio list from a remote service through Retrofit and RxJava, signs each
 * request, and reports the result to a HimalayaAudioCallback. The constructor builds the OkHttp
 * client, the Retrofit instance and the IHimalayaService proxy once. getHimalayaAudio computes the
 * signature, issues the GET and routes success or failure to the callback, while cancelAll cancels
 * every call made on this instance's client.
 */
package com.dravaren.vtbrsdk.audio.himalaya;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.common.utils.MD5Utils;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.entity.BaseEntity;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 喜马拉雅音频接口请求类
 */
public class HimalayaService extends ObjectLoader {
    private static final String TAG = HimalayaService.class.getSimpleName();
    /**
     * 服务接口地址
     */
    private static final String BASE_URL = System.getProperty("vtbr.himalaya.url", "http://k12.ximalayaos.com/textbook-api/");

    private static final String APP_KEY = "YOUR_APP_KEY";

    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private static final String SN = "YOUR_SN";

    private OkHttpClient mOkHttpClient;
    private Retrofit mRetrofit;
    private IHimalayaService mHimalayaService;

    public HimalayaService() {
        // callTimeout caps the whole call, connection retries included, at 8 seconds.
        mOkHttpClient = new OkHttpClient.Builder()
                .callTimeout(8L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        mRetrofit = new Retrofit.Builder()
                //设置网络请求的Url地址
                .baseUrl(BASE_URL)
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mHimalayaService = mRetrofit.create(IHimalayaService.class);
    }

    /**
     * 获取音频
     */
    public void getHimalayaAudio(String albumId, String name, String deviceId, @Nullable HimalayaAudioCallback callback) {
        LogUtils.i(TAG, "start");
        // The signature depends on deviceId, so it is computed again for each request.
        String sig = generateSig(APP_SECRET, APP_KEY, SN, deviceId);
        Observable<BaseEntity<HimalayaAudioEntity>> observable = mHimalayaService.getHimalayaAudio(albumId,
                name,
                deviceId,
                APP_KEY,
                SN,
                sig);
        // observe from ObjectLoader wraps the request, and this BaseObserver hands success or
        // failure to the callback.
        observe(observable).subscribe(new BaseObserver<HimalayaAudioEntity>() {
            @Override
            protected void onSuccess(BaseEntity<HimalayaAudioEntity> entity, long responseTime) {
                LogUtils.i(TAG, "complete");
                if (callback != null) {
                    callback.onGetAudioSuccess(entity.getInfo());
                }
            }

            @Override
            protected void onFailure(int code, String message) {
                LogUtils.w(TAG, "code:" + message);
                if (null != callback) {
                    callback.onGetAudioFail(code, message);
                }
            }
        });

    }

    /**
     * Reaches only requests made through this instance's client.
     */
    public void cancelAll() {
        if (null == mOkHttpClient) {
            return;
        }
        Dispatcher dispatcher = mOkHttpClient.dispatcher();
        // Queued and running calls are both cancelled, so a request in flight ends as a failure
        // instead of completing.
        for (Call call : dispatcher.queuedCalls()) {
            call.cancel();
        }
        for (Call call : dispatcher.runningCalls()) {
            call.cancel();
        }
    }

    /**
     * The four values are serialized by Gson into a JSON object and hashed with
     * MD5Utils.md5Encrypt. The secret goes into the hash but is never sent as a query parameter.
     */
    private String generateSig(String appSecret, String appKey, String sn, String deviceId){
        HimalayaSig sig = new HimalayaSig(appKey, appSecret, deviceId, sn);
        String sigSrc = new Gson().toJson(sig);
        sigSrc = MD5Utils.md5Encrypt(sigSrc);
        LogUtils.v(TAG, "sig=" + sigSrc);
        return sigSrc;
    }

    /**
     * Field names become the JSON keys, so renaming or changing a field changes every signature.
     */
    private class HimalayaSig {
        String appKey;
        String appSecret;
        String deviceId;
        String sn;

        HimalayaSig(String appKey, String appSecret, String deviceId, String sn) {
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.deviceId = deviceId;
            this.sn = sn;
        }
    }

}
