// Stand-in for the product's native routing engine (NativeRoutingEngine, its library and router),
// which no registry serves. The router loads a building's path graph as the backend serves it
// (paths.json: nodes with floorIdentifier and cartesianCoordinate, links between two nodes; a link
// may carry "tags", an array of strings, and a floor-changing link "accessible": true for a lift or
// ramp, false for stairs, absent when unknown). A route snaps both ends onto the graph on their
// floors, keeps the links that the accessibility mode and the tag filter allow, and hands the
// shortest-path search (by length in metres) to JGraphT.
package es.zaltaren.sdk.internal;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.WeightedPseudograph;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeRoutingEngine {

    public final Library library = new Library();

    public static class Library {
        public final Router router = new Router();
    }

    public static class Router {

        private final List<Link> links = new ArrayList<>();
        private final Map<Integer, String> floorIdentifiers = new HashMap<>();

        /**
         * Replaces the loaded graph. building is the JSON of ZaltarenUtils.buildingToJson: its
         * floorsInfo tells the floor identifier of each numeric floor that shortestPath takes.
         */
        public void loadGraph(String graph, String building) throws JSONException {
            JSONObject graphJson = new JSONObject(graph);
            JSONArray floorsInfo = new JSONObject(building).getJSONArray("floorsInfo");
            Map<String, Node> nodes = new HashMap<>();
            JSONArray nodesJson = graphJson.getJSONArray("nodes");
            for (int i = 0; i < nodesJson.length(); i++) {
                JSONObject node = nodesJson.getJSONObject(i);
                JSONObject cartesian = node.getJSONObject("cartesianCoordinate");
                nodes.put(node.getString("id"), new Node(node.getString("floorIdentifier"),
                        cartesian.getDouble("x"), cartesian.getDouble("y")));
            }
            links.clear();
            JSONArray linksJson = graphJson.getJSONArray("links");
            for (int i = 0; i < linksJson.length(); i++) {
                JSONObject link = linksJson.getJSONObject(i);
                Node source = nodes.get(link.getString("source"));
                Node target = nodes.get(link.getString("target"));
                if (source == null || target == null) {
                    throw new JSONException("Link " + i + " names a node that the graph lacks");
                }
                Boolean accessible = link.has("accessible") ? link.getBoolean("accessible") : null;
                links.add(new Link(source, target, tagSet(link.optJSONArray("tags")), accessible));
            }
            floorIdentifiers.clear();
            for (int i = 0; i < floorsInfo.length(); i++) {
                String floorIdentifier = floorsInfo.getJSONObject(i).getString("floorIdentifier");
                try {
                    floorIdentifiers.put(Integer.parseInt(floorIdentifier), floorIdentifier);
                } catch (NumberFormatException e) {
                    // Such a floor can't be asked for by number.
                }
            }
        }

        /**
         * The shortest route between two points of the loaded graph, as a JSON array of its points
         * ({floorIdentifier, x, y}) from the snapped origin to the snapped destination. options:
         * {"type": an accessibility mode name, "filter": {"includeTag"?: [..], "excludeTag"?: [..]}}.
         * Throws IllegalStateException when no path joins them.
         */
        public String shortestPath(int fromFloor, float fromX, float fromY, int toFloor, float toX, float toY,
                                   String options) throws JSONException {
            JSONObject optionsJson = new JSONObject(options);
            String mode = optionsJson.optString("type", "CHOOSE_SHORTEST");
            JSONObject filter = optionsJson.optJSONObject("filter");
            Set<String> includeTags = tagSet(filter == null ? null : filter.optJSONArray("includeTag"));
            Set<String> excludeTags = tagSet(filter == null ? null : filter.optJSONArray("excludeTag"));

            WeightedPseudograph<Node, DefaultWeightedEdge> graph = new WeightedPseudograph<>(DefaultWeightedEdge.class);
            List<Link> allowed = new ArrayList<>();
            for (Link link : links) {
                if (allows(link, mode, includeTags, excludeTags)) {
                    allowed.add(link);
                    addEdge(graph, link.source, link.target);
                }
            }
            Snap from = snap(allowed, floor(fromFloor), fromX, fromY);
            Snap to = snap(allowed, floor(toFloor), toX, toY);
            addSnap(graph, from);
            addSnap(graph, to);
            if (from.link != null && from.link == to.link) {
                addEdge(graph, from.node, to.node);
            }
            GraphPath<Node, DefaultWeightedEdge> path = new DijkstraShortestPath<>(graph).getPath(from.node, to.node);
            if (path == null) {
                throw new IllegalStateException("No path joins the origin and the destination");
            }
            JSONArray points = new JSONArray();
            for (Node node : path.getVertexList()) {
                JSONObject point = new JSONObject();
                point.put("floorIdentifier", node.floor);
                point.put("x", node.x);
                point.put("y", node.y);
                points.put(point);
            }
            return points.toString();
        }

        private String floor(int floor) {
            String floorIdentifier = floorIdentifiers.get(floor);
            if (floorIdentifier == null) {
                throw new IllegalStateException("The building has no floor " + floor);
            }
            return floorIdentifier;
        }

        private static Set<String> tagSet(JSONArray array) throws JSONException {
            Set<String> tags = new HashSet<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                tags.add(array.getString(i));
            }
            return tags;
        }

        /**
         * With included tags, a link needs one of them; a link with an excluded tag is dropped. The
         * accessibility mode only judges floor changes of known kind.
         */
        private static boolean allows(Link link, String mode, Set<String> includeTags, Set<String> excludeTags) {
            if (!includeTags.isEmpty() && Collections.disjoint(link.tags, includeTags)) {
                return false;
            }
            if (!Collections.disjoint(link.tags, excludeTags)) {
                return false;
            }
            if (link.source.floor.equals(link.target.floor) || link.accessible == null) {
                return true;
            }
            switch (mode) {
                case "ONLY_ACCESSIBLE":
                    return link.accessible;
                case "ONLY_NOT_ACCESSIBLE_FLOOR_CHANGES":
                    return !link.accessible;
                default:
                    return true;
            }
        }

        /**
         * The nearest point to (x, y) of the allowed links on the floor: a node, or a point inside
         * a link of that floor.
         */
        private static Snap snap(List<Link> allowed, String floor, double x, double y) {
            Snap best = null;
            for (Link link : allowed) {
                for (Node node : new Node[]{link.source, link.target}) {
                    if (node.floor.equals(floor)) {
                        double distance = Math.hypot(node.x - x, node.y - y);
                        if (best == null || distance < best.distance) {
                            best = new Snap(node, null, distance);
                        }
                    }
                }
                if (!link.source.floor.equals(floor) || !link.target.floor.equals(floor)) {
                    continue;
                }
                double dx = link.target.x - link.source.x;
                double dy = link.target.y - link.source.y;
                double length2 = dx * dx + dy * dy;
                if (length2 == 0) {
                    continue;
                }
                double t = ((x - link.source.x) * dx + (y - link.source.y) * dy) / length2;
                if (t <= 0 || t >= 1) {
                    continue;
                }
                Node projection = new Node(floor, link.source.x + t * dx, link.source.y + t * dy);
                double distance = Math.hypot(projection.x - x, projection.y - y);
                if (best == null || distance < best.distance) {
                    best = new Snap(projection, link, distance);
                }
            }
            if (best == null) {
                throw new IllegalStateException("No path reaches floor " + floor);
            }
            return best;
        }

        private static void addSnap(WeightedPseudograph<Node, DefaultWeightedEdge> graph, Snap snap) {
            if (snap.link != null) {
                addEdge(graph, snap.node, snap.link.source);
                addEdge(graph, snap.node, snap.link.target);
            }
        }

        private static void addEdge(WeightedPseudograph<Node, DefaultWeightedEdge> graph, Node a, Node b) {
            graph.addVertex(a);
            graph.addVertex(b);
            DefaultWeightedEdge edge = graph.addEdge(a, b);
            graph.setEdgeWeight(edge, Math.hypot(a.x - b.x, a.y - b.y));
        }
    }

    private static class Node {
        final String floor;
        final double x;
        final double y;

        Node(String floor, double x, double y) {
            this.floor = floor;
            this.x = x;
            this.y = y;
        }
    }

    private static class Link {
        final Node source;
        final Node target;
        final Set<String> tags;
        final Boolean accessible;

        Link(Node source, Node target, Set<String> tags, Boolean accessible) {
            this.source = source;
            this.target = target;
            this.tags = tags;
            this.accessible = accessible;
        }
    }

    private static class Snap {
        final Node node;
        /** The link the snapped point lies inside, null when it is a node. */
        final Link link;
        final double distance;

        Snap(Node node, Link link, double distance) {
            this.node = node;
            this.link = link;
            this.distance = distance;
        }
    }
}
