/*
 * Holds scanned MAC identifiers and the scan type label, such as "wifi".
 */
package es.zaltaren.sdk.internal

internal data class ScansData(
    val macs: List<String>,
    val type: String
)
