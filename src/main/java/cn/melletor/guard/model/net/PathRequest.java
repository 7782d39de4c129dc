/*
 * Asks for a page of the current member's trips between two dates, defaulting to page 1 with 50
 * entries.
 */
package cn.melletor.guard.model.net;

import cn.melletor.guard.util.Session;

import java.io.Serializable;

public class PathRequest implements Serializable {
    /**
     * Paging starts at 1 by default; setPage and setSize accept any int, including zero or a
     * negative value.
     */
    private int page = 1;
    private int size = 50;

    private String memberId;

    private String endDate;
    private String startDate;

    /**
     * The member id is read from Session once, here. A later change in Session is not reflected
     * unless setMemberId is called.
     */
    public PathRequest() {
        this.memberId = Session.getInstance().getMemberId();
    }

    public String getEndDate() {
        return endDate;
    }

    public String getMemberId() {
        return memberId;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
