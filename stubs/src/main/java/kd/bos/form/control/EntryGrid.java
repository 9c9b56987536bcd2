// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    /** The indexes of the rows the user selected; the form runtime keeps the selection. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows.clone();
    }

    /** The stand-in fires no row clicks. */
    public void addRowClickListener(RowClickEventListener listener) {
    }

    /** The stand-in fires no grid data binding. */
    public void addDataBindListener(EntryGridBindDataListener listener) {
    }
}
