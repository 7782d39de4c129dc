package cn.melletor.guard.model.net;

import java.io.Serializable;

/**
 * The trips of one date: total distance and number of trips.
 */
public class PathSummary implements Serializable {

    /**
     * Boxed types: a value missing from the reply is null, not 0 or 0.0.
     */
    private String date;        // 日期
    private Double distance;    // 里程数
    private Integer amount;     // 行程数

    public String getDate() {
        return date;
    }

    public Double getDistance() {
        return distance;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }
}
