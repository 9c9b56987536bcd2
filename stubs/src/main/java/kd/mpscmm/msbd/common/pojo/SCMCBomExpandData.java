// Replacement for the shared module: the result of a BOM expansion: its status ("SUCCESS" when it
// worked), a message when it did not, and the expanded components.
package kd.mpscmm.msbd.common.pojo;

import java.util.ArrayList;
import java.util.List;

public class SCMCBomExpandData {
    private String resultStatus;
    private String resultMsg;
    private final List<SCMCBomEntryData> entryDataList = new ArrayList<>();

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    /** The components, a mutable list the expansion fills. */
    public List<SCMCBomEntryData> getEntryDataList() {
        return entryDataList;
    }
}
