/*
 * Holds a web map view controller in one read-only property.
 */
package es.zaltaren.sdk.internal

internal class MapViewControllerHolder(
    val mapViewControllerImpl: WebMapViewController
)
