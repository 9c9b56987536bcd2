// Stand-in for the host platform: one imported bill has been mapped into the model; a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class ImportDataEventArgs {
    private boolean cancel;
    private final List<CancelMessage> cancelMessages = new ArrayList<>();

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Records why the bill is refused, at the given entry row and sub-entry row. */
    public void addCancelMessage(int entryRow, int subEntryRow, String message) {
        cancelMessages.add(new CancelMessage(entryRow, subEntryRow, message));
    }

    /** The reasons given for refusing the bill, each with its entry row and sub-entry row. */
    public List<CancelMessage> getCancelMessages() {
        return cancelMessages;
    }

    public record CancelMessage(int entryRow, int subEntryRow, String message) {
    }
}
