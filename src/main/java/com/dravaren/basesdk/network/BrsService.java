/*
 * Sends image recognition requests to the BRS base URL as multipart uploads through Retrofit and
 * OkHttp. Each request carries the current token and Cookie header from LoginInfoStore, so login
 * must have filled those first or empty strings are sent. recognizeRx hands the call to the
 * inherited observe and returns the Observable. cancelAll drops requests still waiting in this
 * client's dispatcher queue.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.network.interceptor.TokenInterceptor;
import com.dravaren.basesdk.network.service.IBrsService;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * brs相关接口
 */
class BrsService extends ObjectLoader {
    private static final String TAG = "BrsService";

    /**
     * Read once when the class is loaded, so a vtbr.brs.url system property must be set before the
     * first BrsService is created.
     */
    private static final String BASE_URL = VTUrlConfig.getBrsUrl();
    /**
     * The 8-second call timeout covers the whole call. This field must stay above mRetrofit
     * because field initializers run top to bottom and mRetrofit reads it.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient
            .Builder()
            .callTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(new TokenInterceptor())
            .build();
    private Retrofit mRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(mOkHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private IBrsService mBrsService;

    BrsService() {
        super();
        LogUtils.d(TAG, "BASE_URL： " + BASE_URL);
        // Runs after the field initializers, so mRetrofit is already built here.
        mBrsService = mRetrofit.create(IBrsService.class);
    }

    private void recognizeImage(HashMap<String, String> params, byte[] image) {
        LogUtils.w(TAG, "recognizeImage");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        String fileName = System.currentTimeMillis() + ".jpg";
        RequestBody imageBody = RequestBody.create(MediaType.parse("image/jpg"), image);
        builder.setType(MultipartBody.FORM)
                .addFormDataPart("image", fileName, imageBody);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        MultipartBody multiPartBody = builder.build();

        mBrsService.recognize(LoginInfoStore.getToken(),
                LoginInfoStore.getCookieHeader(),
                multiPartBody)
                .enqueue(new Callback<BaseEntity<RecognizeEntity>>() {
                    @Override
                    public void onResponse(Call<BaseEntity<RecognizeEntity>> call, Response<BaseEntity<RecognizeEntity>> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseEntity<RecognizeEntity>> call, Throwable t) {
                        LogUtils.d(TAG, "#recognizeImage t=" + t);
                    }
                });
    }

    Observable<BaseEntity<RecognizeEntity>> recognizeRx(HashMap<String, String> params, byte[] image) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // The part file name is the current epoch milliseconds plus .jpg, so two uploads in the
        // same millisecond share a name.
        String fileName = System.currentTimeMillis() + ".jpg";
        RequestBody imageBody = RequestBody.create(MediaType.parse("image/jpg"), image);
        builder.setType(MultipartBody.FORM)
                .addFormDataPart("image", fileName, imageBody);
        // Each params entry becomes a text form field after the image part; HashMap iteration
        // order decides the order of these fields.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        MultipartBody multiPartBody = builder.build();

        // The token and cookie header are read now, when the Retrofit call is created, not later
        // when the Observable is subscribed.
        return observe(mBrsService.recognizeRx(LoginInfoStore.getToken(), LoginInfoStore.getCookieHeader(), multiPartBody));
    }

    void cancelAll() {
        if (mOkHttpClient == null) {
            return;
        }

        // Only calls still queued are cancelled; calls the dispatcher is already running keep
        // going.
        for (okhttp3.Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }
}
