package com.dravaren.basesdk.network.entity;

/**
 * Envelope of every server answer: code 0 is success, any other code goes with msg. The payload is
 * in data, except for the Himalaya API, which puts it in info.
 */
public class BaseEntity<T> {
    private int code;
    private String msg;
    private T data;
    private T info;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public T getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "BaseEntity{code=" + code + ", msg='" + msg + "', data=" + data + ", info=" + info + '}';
    }
}
