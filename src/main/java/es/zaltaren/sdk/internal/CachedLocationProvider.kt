/*
 * Returns LocationCache.lastLocation only when this instance's cache is enabled and that
 * location's time is at most 30000 ms before System.currentTimeMillis(); otherwise returns null,
 * so a fix taken 30001 ms ago yields null.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

class CachedLocationProvider {
    
    @JvmField
    var cache = LocationCache()
    
    fun getCachedLocation(): Location? {
        if (!cache.enabled) {
            return null
        }
        
        val cachedLocation = LocationCache.lastLocation
        
        if (cachedLocation == null) {
            return null
        }
        
        val now = System.currentTimeMillis()
        val locationTime = cachedLocation.time
        val elapsedTime = now - locationTime
        
        if (elapsedTime > 30000) {
            return null
        }

        return cachedLocation
    }
}
