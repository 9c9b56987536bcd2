// Stand-in for the host platform: which base data an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the base data of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // base data is usable by the org that owns it (createorg), or by every org when none owns it
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "=", null));
    }
}
