package cn.melletor.guard.model.net;

import java.io.Serializable;
import java.util.Date;

/**
 * Describes the result of an app version check: whether an update is needed or forced, the version
 * name and code, release time, remark and download URL. The class only stores these values and
 * does not act on them.
 */
public class VersionUpdate implements Serializable {
    /**
     * Boxed, so null means the flag was not given; unboxing it directly would throw a
     * NullPointerException.
     */
    private Boolean isForceUpdate;
    private Boolean isNeedUpdate;

    private Date releaseTime;

    private String downloadUrl;
    private String remark;
    private String versionName;

    private Integer versionCode;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * The accessor names drop the field's is prefix: getForceUpdate and setForceUpdate read and
     * write isForceUpdate, and the same holds for isNeedUpdate.
     */
    public Boolean getForceUpdate() {
        return isForceUpdate;
    }

    public Boolean getNeedUpdate() {
        return isNeedUpdate;
    }

    public Date getReleaseTime() {
        return releaseTime;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForceUpdate(Boolean forceUpdate) {
        isForceUpdate = forceUpdate;
    }

    public void setNeedUpdate(Boolean needUpdate) {
        isNeedUpdate = needUpdate;
    }

    public void setReleaseTime(Date releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
