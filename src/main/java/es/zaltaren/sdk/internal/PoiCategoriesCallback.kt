/*
 * Handles the result of a POI category fetch and reports "Poi categories downloaded" once the
 * icons are available. A null or empty result, or a first category that already has a base64 icon,
 * reports at once. Otherwise one icon load starts per category. Each load gets a
 * CategoryIconCallback that shares one counter and the total count, so the report is left to those
 * callbacks. Failures go straight to the caller's handler.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.utils.Handler
import kotlin.jvm.internal.Ref

/**
 * Fetch the categories and wait for their icons.
 */
internal class PoiCategoriesCallback(
  val prefetcher: BuildingPrefetcher,
  val fetchOptions: FetchOptions,
  val callback: Handler<String>
) : Handler<Any?> {
  override fun onSuccess(`object`: Any?) {
    // A null or empty list has no icons to wait for.
    val categories =
      if (`object` == null) null else (`object` as Collection<*>).toList() as List<PoiCategory>
    val listener: InfoDownloadHandler = InfoDownloadHandler(callback)
    if (categories == null || categories.isEmpty()) {
      listener.onSuccess("Poi categories downloaded")
      return
    }
    val numCategories: Int = categories.size
    // One counter is shared by every icon callback, so together they can tell when numCategories
    // loads have finished.
    val callsCompleted = Ref.IntRef()
    // Only the first category's icon is checked. When it is present, every category is assumed to
    // have its icon and no loads start.
    val icon = categories[0].getUnselectedIconBase64()
    if (icon != null && !icon.isEmpty()) {
      listener.onSuccess("Poi categories downloaded")
    } else {
      for (i in categories.indices) {
        val category = categories[i]
        val callback = CategoryIconCallback(
          loader = prefetcher,
          category = category,
          counter = callsCompleted,
          total = numCategories,
          callback = listener
        )

        val poiCategoryIconFetchHandler = PoiCategoryIconFetchHandler(category, fetchOptions, callback, prefetcher)

        SdkState.buildingLoader.loadPoiCategoryIcon(
          category, false, fetchOptions, poiCategoryIconFetchHandler, ImageBitmapParser()
        )
      }
      // We don't invoke listener here. Wait until all callbacks are done.
    }
  }

  override fun onFailure(error: Error) {
    callback.onFailure(error)
  }
}
