// Stand-in for the vector database's query parameters (kd.ai.vdb).
package kd.ai.vdb;

public class QueryParameters {
    final String collectionName;
    final int offset;
    final int limit;
    final String[] fields;
    final Filter filter;

    public QueryParameters(String collectionName, int offset, int limit, String[] fields, Filter filter) {
        this.collectionName = collectionName;
        this.offset = offset;
        this.limit = limit;
        this.fields = fields;
        this.filter = filter;
    }
}
