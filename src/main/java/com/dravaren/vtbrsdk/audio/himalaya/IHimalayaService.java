/*
 * Retrofit declaration of the one GET endpoint the service calls. Each parameter becomes a query
 * parameter of the same name, and the response body is parsed into BaseEntity<HimalayaAudioEntity>
 * and delivered as an RxJava Observable.
 */
package com.dravaren.vtbrsdk.audio.himalaya;

import com.dravaren.basesdk.network.entity.BaseEntity;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IHimalayaService {
    /**
     * The path has no leading slash, so Retrofit appends it to the base URL's path instead of
     * resolving it from the host root.
     */
    @GET("api/audio/getAudioByPage")
    Observable<BaseEntity<HimalayaAudioEntity>> getHimalayaAudio(@Query("albumId") String albumId,
                                                 @Query("name") String name,
                                                 @Query("deviceId") String deviceId,
                                                 @Query("appKey") String appKey,
                                                 @Query("sn") String sn,
                                                 @Query("sig") String sig);
}
