// Stand-in for the AI layer's metadata filter (kd.ai.nova): a condition a stored row's metadata
// must meet to be returned by a search.
package kd.ai.nova.core.store.embedding.filter;

public interface Filter {
    boolean test(Object object);

    default Filter and(Filter other) { return object -> test(object) && other.test(object); }
}
