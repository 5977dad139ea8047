/*
 * Builds route-domain errors: code 3021 when no route meets the restrictions, and code 3011
 * wrapping a failed building-information lookup.
 */
package es.zaltaren.sdk.internal;

public class RouteErrors {

    public static ZaltarenError noRouteError() {
        ZaltarenError.Builder errorBuilder = new ZaltarenError.Builder();
        errorBuilder.code = 3021;
        errorBuilder.message = "There is no route that satisfies the provided restrictions";
        errorBuilder.domain = es.zaltaren.sdk.error.Error.Domain.ROUTE;
        return new ZaltarenError(errorBuilder);
    }

    public static ZaltarenError buildingInfoError(es.zaltaren.sdk.error.Error buildingInfoError) {
        ZaltarenError.Builder errorBuilder = new ZaltarenError.Builder();
        errorBuilder.code = 3011;
        errorBuilder.message = "Building information couldn't be obtained.";
        errorBuilder.domain = es.zaltaren.sdk.error.Error.Domain.ROUTE;
        // The underlying error is kept in extras under INTERNAL_ERROR so it travels with the route
        // error.
        errorBuilder.extras.putParcelable("INTERNAL_ERROR", buildingInfoError);
        return new ZaltarenError(errorBuilder);
    }
}
