// Stand-in for the distributed transaction session: a session begun in an operation keeps its
// branches and business info; after the operation's transaction the branches run in order by
// calling the named service. A session with a failed branch stays unfinished.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.ECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {
    private static final Log logger = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<ECGlobalSession> CURRENT = new ThreadLocal<>();
    private static final List<ECGlobalSession> UNFINISHED = Collections.synchronizedList(new ArrayList<>());

    private final List<Object[]> branches = new ArrayList<>();
    private List<String> businessInfo = new ArrayList<>();

    public static void begin(String scenesCode, DBRoute route) { CURRENT.set(new ECGlobalSession()); }

    public static void register(String cloud, String app, String service, CommonParam param, String branchName, List<String> bizIds) {
        CURRENT.get().branches.add(new Object[]{cloud, app, service, param});
    }

    public static void setBusinessType(String businessType) { }
    public static void setAsync(boolean async) { }
    public static void setBusinessInfo(List<String> businessInfo) { CURRENT.get().businessInfo = businessInfo; }

    /** Runs the branches of the session begun in this thread; one that fails leaves it unfinished. */
    public static void commit() {
        ECGlobalSession session = CURRENT.get();
        CURRENT.remove();
        for (int i = 0; session != null && i < session.branches.size(); i++) {
            Object[] b = session.branches.get(i);
            try {
                ((ECService) DispatchServiceHelper.getService((String) b[0], (String) b[1], (String) b[2])).execute((CommonParam) b[3]);
            } catch (Exception e) {
                logger.error("branch {} failed: {}", b[2], e);
                UNFINISHED.add(session);
                return;
            }
        }
    }

    /** Drops the session begun in this thread, its branches unrun. */
    public static void rollback() { CURRENT.remove(); }

    /** The business info of unfinished sessions. */
    public static List<String> unfinishedBusinessInfo() {
        List<String> info = new ArrayList<>();
        synchronized (UNFINISHED) {
            for (ECGlobalSession s : UNFINISHED) {
                info.addAll(s.businessInfo);
            }
        }
        return info;
    }
}
