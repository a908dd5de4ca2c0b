// Stand-in for the vector database's DataType (kd.ai.vdb).
package kd.ai.vdb.objects;

public enum DataType {
    STRING
}
