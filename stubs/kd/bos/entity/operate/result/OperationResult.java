// Stand-in for the platform's operation result: success, the keys it acted on and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public List<String> getMessages() { return messages; }

    public String getMessage() { return String.join("\n", messages); }
}
