package es.zaltaren.sdk.internal

/**
 * The query parameters of a request, added to its URL in insertion order.
 */
internal class QueryParams : LinkedHashMap<String, String>()
