/*
 * Wraps a Graph of points and edges; NodeEntry bundles a node's position, radius and edge
 * collection.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.Collection;

public class NodeGraph<V extends Point, E extends GraphEdge<V>> {
    public Graph<V, E> graph;

    public NodeGraph(Graph<V, E> graph) {
        this.graph = graph;
    }

    public static class NodeEntry<V extends Point, E extends GraphEdge<V>> {
        public final CartesianCoordinate position;
        public final double radius;
        public final Collection<E> edges;

        /**
         * Position and edges are kept by reference, without copying.
         */
        public NodeEntry(V point, CartesianCoordinate position, double radius, Collection<E> edges) {
            this.position = position;
            this.radius = radius;
            this.edges = edges;
        }
    }

}
