/*
 * Builds a Point2f from the "x" and "y" fields of a JSON object. getDouble throws JSONException if
 * either is missing or not numeric.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.v1.Point2f;

import org.json.JSONException;
import org.json.JSONObject;

public final class Point2fParser implements JsonParser {

  @Override
  public Object fromJson(JSONObject jsonObject) throws JSONException {
    return new Point2f(jsonObject.getDouble("x"), jsonObject.getDouble("y"));
  }
}
