package es.zaltaren.sdk.internal

/**
 * The checks applyLocationRequest runs, in order; the first that fails refuses the request.
 */
internal class LocationRequestValidators(val validators: List<LocationRequestRequirement>)
