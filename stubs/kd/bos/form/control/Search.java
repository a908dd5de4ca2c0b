// Stand-in for the platform's search box: a person types and presses enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) { listeners.add(listener); }

    public void enter(String text) {
        for (SearchEnterListener l : listeners) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
