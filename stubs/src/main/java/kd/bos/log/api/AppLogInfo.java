// Stand-in for the host platform: one entry of the application log.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private final Long userId;
    private final String appId;
    private final String entityName;
    private final Long orgId;
    private final Date time;
    private final String opName;
    private final String message;

    public AppLogInfo(Long userId, String appId, String entityName, Long orgId, Date time, String opName,
            String message) {
        this.userId = userId;
        this.appId = appId;
        this.entityName = entityName;
        this.orgId = orgId;
        this.time = time;
        this.opName = opName;
        this.message = message;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getTime() {
        return time;
    }

    public String getOpName() {
        return opName;
    }

    public String getMessage() {
        return message;
    }
}
