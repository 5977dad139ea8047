package es.zaltaren.sdk.internal;

import java.util.List;

/**
 * The edges of a route's graph, in the route's order.
 */
public class Graph<V, E> {

    private final List<E> edges;

    public Graph(List<E> edges) {
        this.edges = edges;
    }

    public List<E> getEdges() {
        return edges;
    }
}
