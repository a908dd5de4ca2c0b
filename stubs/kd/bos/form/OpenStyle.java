// Stand-in for the platform's form open style.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) { this.showType = showType; }
}
