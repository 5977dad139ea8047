package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * An edge of a route's graph, from one point to the next.
 */
public class GraphEdge<V extends Point> {

    private final V from;
    private final V to;

    public GraphEdge(V from, V to) {
        this.from = from;
        this.to = to;
    }

    public V getFrom() {
        return from;
    }

    public V getTo() {
        return to;
    }
}
