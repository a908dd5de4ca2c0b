// Stand-in for the platform's form control: a key on a view; a person clicks it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    protected IFormView view;

    public String getKey() { return key; }

    /** Binds the control to its view under its key. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }
}
