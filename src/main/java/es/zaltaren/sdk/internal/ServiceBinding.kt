/*
 * Pairs a Service class with mutable running and bound flags, both false at first.
 */
package es.zaltaren.sdk.internal

import android.app.Service

internal class ServiceBinding(val serviceClass: Class<out Service>) {
    var running: Boolean = false
    var bound: Boolean = false
}
