/*
 * Pairs the Member returned on login with a token string; both are null until set. Member in turn
 * nests the bound device.
 */
package cn.melletor.guard.model.net;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    private Member member;
    private String token;

    public Member getMember() {
        return member;
    }

    public String getToken() {
        return token;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
