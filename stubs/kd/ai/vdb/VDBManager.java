// Stand-in for the vector database's client factory (kd.ai.vdb).
package kd.ai.vdb;

public class VDBManager {
    public static VDBClient getDefaultClient() { return new VDBClient(); }
}
