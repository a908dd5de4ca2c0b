// Stand-in for the platform's form open style.
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) { }
}
