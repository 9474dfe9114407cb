/*
 * Declares Retrofit endpoints for licensing, license login, logout, device configuration, book
 * lookup, version check, reading-record upload and feedback. Most pass the session token as a
 * header, and all but one wrap their payload in BaseEntity. Call methods run when executed or
 * enqueued; Observable methods send their request only on subscription.
 */
package com.dravaren.basesdk.network.service;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceEdgeConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceParamsEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IClientService {

    /**
     * 获取授权
     */
    @GET("app/getLicense")
    Observable<BaseEntity<String>> getLicense(
            @Query("QRCodeId") String LicQrCode,
            @Query("machineId") String machineId,
            @Query("machineType") String machineType
    );

    /**
     * 授权
     */
    @GET("login/license")
    Call<BaseEntity<LoginEntity>> authLicenseSync(
            @Query("license") String license,
            @Query("appCode") String appCode,
            @Query("version") String version,
            @Query("sdkVersion") String sdkVersion
    );

    /**
     * Uses the same endpoint and query parameters as authLicenseSync; nothing is sent until the
     * returned Observable is subscribed.
     */
    @GET("login/license")
    Observable<BaseEntity<LoginEntity>> authLicenseAsync(
            @Query("license") String license,
            @Query("appCode") String appCode,
            @Query("version") String version,
            @Query("sdkVersion") String sdkVersion
    );

    /**
     * 登出
     */
    @GET("logout")
    Call<BaseEntity> logout(@Header("token") String token);


    /**
     * 获取设备配置
     */
    @GET("device/deviceConfigParameters")
    Observable<BaseEntity<DeviceConfigEntity>> getDeviceConfig(@Header("token") String token);

    /**
     * Unlike the others, this reply is decoded straight into DeviceParamsEntity with no BaseEntity
     * wrapper, and the parameter name is fixed in the path.
     */
    @Deprecated
    @GET("device/current/parameter/BRS_DEVICE_PARAM_EDGE")
    Observable<DeviceParamsEntity> getDeviceParamsRx(@Header("token") String token);

    /**
     * The id replaces {id} in the path and is URL-encoded by Retrofit, so a slash in it adds no
     * path segment.
     */
    @GET("book/query/{id}")
    Observable<BaseEntity<BookInfoEntity>> getBookInfoRx(@Header("token") String token, @Path("id") String id);

    @GET("app/version/check")
    Observable<BaseEntity<VersionCheckEntity>> appVerCheck(@Header("token") String token, @Query("version") String version);

    /**
     * 学习记录
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("record/book")
    Observable<BaseEntity<Object>> uploadReadRecord(@Header("token") String token, @Body RequestBody body);

    /**
     * app边缘计算设置相关接口
     */
    @GET("device/edgeconfig")
    Call<BaseEntity<DeviceEdgeConfigEntity>> getDeviceEdgeConfig(@Header("token") String token, @Query("openId") String openId);

    /**
     * 用户意见反馈
     */
    @POST("userFeedBack")
    Observable<BaseEntity<Object>> userFeedBack(@Body RequestBody body);
}
