/*
 * Describes a member: identity and contact fields, car plate and style, running totals of
 * accidents, atypical drives, distance and time, and the bound device as a BindDevice. It has only
 * getters and setters, and every field is a boxed type or a reference, so absent values read as
 * null.
 */
package cn.melletor.guard.model.net;

import java.io.Serializable;

public class Member implements Serializable {
    /**
     * These four totals mirror the fields of Statistics; the class neither links the two nor keeps
     * them in sync.
     */
    private Integer accidentCount;
    private Integer atypicalCount;

    private String carStyle;
    /**
     * An Integer code; the values it can take are not defined in this class.
     */
    private Integer sex;
    private String mobile;
    private String id;
    private String name;
    private String carNo;

    private Double totalDistance;
    private Integer totalTime;

    /**
     * A BindDevice built through its no-argument constructor already carries the last known
     * coordinates, so setting one here brings that location along.
     */
    private BindDevice car;

    public Integer getAccidentCount() {
        return accidentCount;
    }

    public Integer getAtypicalCount() {
        return atypicalCount;
    }

    public BindDevice getCar() {
        return car;
    }

    public String getCarNo() {
        return carNo;
    }

    public String getCarStyle() {
        return carStyle;
    }

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public Integer getSex() {
        return sex;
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

    public void setCar(BindDevice car) {
        this.car = car;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public void setCarStyle(String carStyle) {
        this.carStyle = carStyle;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public void setTotalDistance(Double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalTime(Integer totalTime) {
        this.totalTime = totalTime;
    }
}
