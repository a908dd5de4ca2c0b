// Stand-in for the platform's confirm callback: the id its answer comes back with.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) { this.callBackId = callBackId; }

    public String getCallBackId() { return callBackId; }
}
