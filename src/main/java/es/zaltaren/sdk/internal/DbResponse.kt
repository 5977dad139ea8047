/*
 * Pairs a query result with a mutable flag telling whether it holds data.
 */
package es.zaltaren.sdk.internal

data class DbResponse<T>(val data: T, var hasData: Boolean)
