// Replacement for the shared module: list filters that isolate bills by operator group.
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class OperatorGroupFilterHelper {

    /**
     * The filter that limits a list to the bills of the user's operator groups of the given type,
     * when the app parameter isolateParam turns isolation on.
     */
    public static QFilter getQFilterForShare(String appId, String entityId, String isolateParam, String grpType,
            String viewType, long userId, List<Long> orgIds, String groupField, String operatorField) {
        throw new UnsupportedOperationException("not yet");
    }
}
