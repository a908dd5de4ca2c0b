// Stand-in for the platform's entry grid: keeps the selected rows and shaded rows; a person
// selects rows and clicks one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<Integer, String> rowBackcolors = new TreeMap<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }
    public void addHyperClickListener(HyperLinkClickListener listener) { }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() { return rowBackcolors; }
    public void focusCell(int row, String field) { view.getModel().setEntryCurrentRowIndex(getKey(), row); }
    public int[] getSelectRows() { return selectRows.clone(); }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        view.getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    /** A person's click on a row that leaves the given rows selected. */
    public void clickRow(int row, int... selected) {
        selectRows(selected, row);
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
