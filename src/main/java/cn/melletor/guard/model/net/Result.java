package cn.melletor.guard.model.net;

import java.io.Serializable;

/**
 * The common reply of the API: a result code (200 on success), a message and the payload.
 */
public class Result<T> implements Serializable {

    /**
     * Primitive: a reply without a code reads 0, which callers that check for 200 take as a
     * failure.
     */
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(T data) {
        this.data = data;
    }
}
