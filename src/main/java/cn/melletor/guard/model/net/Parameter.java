/*
 * Wraps any request body in an envelope with the client kind, a millisecond timestamp, the session
 * token and a sign field. The constructor fills every field except sign from fixed values, the
 * clock and Session. A session token is picked up only if it is in place before the Parameter is
 * built.
 */
package cn.melletor.guard.model.net;

import android.text.TextUtils;

import cn.melletor.guard.util.Session;
import com.app.logging.Logger;

import java.io.Serializable;
import java.util.Date;

public class Parameter<T> implements Serializable {

    /**
     * 调用的凭证
     */
    private String token;

    /**
     * 客户端类型。默认值为 "android"
     */
    private String kernel;

    /**
     * 时间戳，精确到毫秒
     */
    private String timestamp;
    /**
     * 签名
     */
    private String sign;

    /**
     * 具体的接口内容
     */
    private Object bizContent;

    /**
     * The token is copied only when Session holds a non-empty one; an empty or missing token
     * leaves the field null. The sign is not computed here and stays null until setSign is called.
     */
    public Parameter(Object bizContent) {
        kernel = "android";
        timestamp = String.valueOf((new Date()).getTime());

        // the token value itself is not written to the log
        Logger.info("token:" + (TextUtils.isEmpty(Session.getInstance().getToken()) ? "" : "***"));

        if (!TextUtils.isEmpty(Session.getInstance().getToken())) {
            this.token = Session.getInstance().getToken();
        }

        this.bizContent = bizContent;
    }

    public Object getBizContent() {
        return bizContent;
    }

    public String getKernel() {
        return kernel;
    }

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setBizContent(Object bizContent) {
        this.bizContent = bizContent;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
