// Stand-in for the vector database's field description (kd.ai.vdb).
package kd.ai.vdb.objects;

public class FieldMeta {
    private final String name;

    protected FieldMeta(String name) { this.name = name; }

    /**
     * This stub drops the length and keeps only the name, while the library's field description
     * keeps the length it is given.
     */
    public static FieldMeta string(String name, int length) { return new FieldMeta(name); }
    public static FieldMeta text(String name, TokenizeType tokenizeType) { return new FieldMeta(name); }

    public String getName() { return name; }
}
