// Stand-in for the host platform: the orgs of an org view the current user has permission on.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

public class OrgViewServiceHelper {

    /** The permitted orgs of the view type for the entity; each map's "id" holds the org id as text. */
    public static List<Map<String, String>> getAllPermissionOrgs(String entity, String viewType) {
        throw new UnsupportedOperationException("not yet");
    }
}
