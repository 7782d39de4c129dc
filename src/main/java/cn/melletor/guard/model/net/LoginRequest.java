/*
 * Holds the two strings of a login call, a mobile number and a check code, each null until its
 * setter is called.
 */
package cn.melletor.guard.model.net;

import java.io.Serializable;

public class LoginRequest implements Serializable {
    private String checkCode;

    private String mobile;

    public String getCheckCode() {
        return checkCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
