package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.directions.Indication;

import java.util.List;

/**
 * Joins the indications of a route that tell one action together.
 */
public interface IndicationMerger {

    List<Indication> mergeChangeFloorIndications(List<Indication> indications);
}
