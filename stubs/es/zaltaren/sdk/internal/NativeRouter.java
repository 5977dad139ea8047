// Stand-in for the Java binding of the product's native routing engine (NativeRouter, whose engine
// is a NativeRoutingEngine), which no registry serves. RouteCalculator reaches the router through it.
package es.zaltaren.sdk.internal;

public class NativeRouter {

    public final NativeRoutingEngine engine = new NativeRoutingEngine();
}
