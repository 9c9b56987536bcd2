// Replacement for the shared module: application logs of operations.
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class OperateLogHelper {

    public static AppLogInfo buildAppLogInfo(Long userId, String appId, String entityName, Long orgId, Date time,
            String opName, String message) {
        throw new UnsupportedOperationException("not yet");
    }

    public static void saveAppLog(List<AppLogInfo> logs) {
        throw new UnsupportedOperationException("not yet");
    }
}
