package es.zaltaren.sdk.wayfinding;

/**
 * Options of the directions the map shows.
 */
public class DirectionsOptions {
}
