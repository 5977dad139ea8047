package es.zaltaren.sdk.internal;

import java.util.List;

/**
 * The access points of each building's positioning model (`model_aps`).
 */
public interface ModelApDao {
  List<BuildingMatches> matchAps(List<String> buildingIds, List<Long> ids, String type);

  void deleteByBuildingId(String buildingId);

  void deleteAll();

  void insert(List<ModelKey> models);

  List<ModelKey> getAll();
}
