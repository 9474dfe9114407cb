/*
 * Defines the local error codes 120 to 126 that BaseObserver passes to onFailure when a request
 * throws, plus a membership check for them.
 */
package com.dravaren.basesdk.network.base;

public class HttpErrCode {

    public static final int CODE_ERR_BASE = 120;
    public static final int CODE_CONNECT_EXCEPTION = 121;  //连接异常
    public static final int CODE_TIMEOUT_EXCEPTION = 122;  //连接超时
    public static final int CODE_NETWORK_ERROR_EXCEPTION = 123;  //网络连接异常
    public static final int CODE_UNKNOWN_HOST_EXCEPTION = 124;  //未知地址
    public static final int CODE_PARSE_EXCEPTION = 125;  //解析异常
    public static final int CODE_HTTP_EXCEPTION = 126;  //服务器客户端错误  异常状态码：40x 500

    /**
     * True only for the seven constants above; a server code that happens to equal one of them
     * also returns true.
     */
    public static boolean isHttpErr(int code) {
        return (code == CODE_ERR_BASE
                || code == CODE_CONNECT_EXCEPTION
                || code == CODE_TIMEOUT_EXCEPTION
                || code == CODE_NETWORK_ERROR_EXCEPTION
                || code == CODE_UNKNOWN_HOST_EXCEPTION
                || code == CODE_PARSE_EXCEPTION
                || code == CODE_HTTP_EXCEPTION);
    }
}
