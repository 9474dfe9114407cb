/*
 * Holds the login response that Gson fills by field name: a token string, an openId string and two
 * int values, expire and fingerRead, each exposed through a getter.
 */
package com.dravaren.basesdk.network.entity;

public class LoginEntity {

    /**
     * token : Bearer <token>
     * openId : <openId>
     * expire : 1597048000
     * fingerRead : 1
     */

    private String token;
    private String openId;
    private int expire;
    private int fingerRead;

    public String getToken() {
        return token;
    }

    public int getExpire() {
        return expire;
    }

    public String getOpenId() {
        return openId;
    }

    public int getFingerRead() {
        return fingerRead;
    }

}
