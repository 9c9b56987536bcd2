// Stand-in for the host platform: a source bill of an import is about to be mapped; a plug-in may change or refuse it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    /** The source bill as imported, field key to value; plug-ins may change it. */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
