// Stand-in for the host platform: which base data an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the base data of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        throw new UnsupportedOperationException("not yet");
    }
}
