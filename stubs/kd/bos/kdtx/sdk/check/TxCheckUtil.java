// Stand-in for the distributed transaction check: which of the given business keys belong to an
// unfinished session.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TxCheckUtil {
    public static List<String> loadUnfinishedTx(List<String> businessInfo) {
        List<String> unfinished = new ArrayList<>(businessInfo);
        unfinished.retainAll(ECGlobalSession.unfinishedBusinessInfo());
        return unfinished;
    }
}
