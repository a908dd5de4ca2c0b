// Stand-in for the platform's grid row click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    public RowClickEvent(Object source, int row) {
        super(source);
    }
}
