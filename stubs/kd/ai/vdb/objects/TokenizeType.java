// Stand-in for the vector database's TokenizeType (kd.ai.vdb).
package kd.ai.vdb.objects;

public enum TokenizeType {
    DEFAULT
}
