// Stand-in for the vector database's primary key field "_id" (kd.ai.vdb).
package kd.ai.vdb.objects;

public class IdFieldMeta extends FieldMeta {
    public IdFieldMeta(DataType type) { super("_id"); }
}
