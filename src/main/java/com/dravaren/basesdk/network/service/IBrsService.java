/*
 * Declares the Retrofit recognize endpoint, which posts a request body with token and Cookie
 * headers. It comes in a blocking Call form and an RxJava Observable form, both decoding into
 * BaseEntity<RecognizeEntity>.
 */
package com.dravaren.basesdk.network.service;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface IBrsService {
    @POST("recognize")
    Call<BaseEntity<RecognizeEntity>> recognize(@Header("token") String token, @Header("Cookie") String cookie, @Body RequestBody body);

    @POST("recognize")
    Observable<BaseEntity<RecognizeEntity>> recognizeRx(@Header("token") String token, @Header("Cookie") String cookie, @Body RequestBody body);
}
