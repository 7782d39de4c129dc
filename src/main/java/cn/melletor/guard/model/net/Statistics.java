/*
 * Holds a member's totals: collision count, atypical drive count, distance and time. Values are
 * boxed, so a total that is not supplied reads null, and no unit for distance or time is fixed
 * here. Member carries the same four fields.
 */
package cn.melletor.guard.model.net;

import java.io.Serializable;

public class Statistics implements Serializable {
    private Integer accidentCount;      // 碰撞次数
    private Integer atypicalCount;      // 异常行车次数

    private Double totalDistance;       // 有效（总）里程数
    /**
     * An Integer, while totalDistance is a Double, so time is held in whole units only.
     */
    private Integer totalTime;          // 有效（总）时长

    public Integer getAccidentCount() {
        return accidentCount;
    }

    public Integer getAtypicalCount() {
        return atypicalCount;
    }

    public Double getTotalDistance() {
        return totalDistance;
    }

    public Integer getTotalTime() {
        return totalTime;
    }

    public void setAccidentCount(Integer accidentCount) {
        this.accidentCount = accidentCount;
    }

    public void setAtypicalCount(Integer atypicalCount) {
        this.atypicalCount = atypicalCount;
    }

    public void setTotalDistance(Double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalTime(Integer totalTime) {
        this.totalTime = totalTime;
    }
}
