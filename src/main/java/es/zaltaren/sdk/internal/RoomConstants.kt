package es.zaltaren.sdk.internal

/**
 * The keys that separate stored data by server and account: the cache directory
 * ("cache/<baseUrl>/<apiVersion>") and the account that POIs and categories are stored under.
 */
internal object RoomConstants {
    var baseUrl: String = ""
    var apiVersion: String = "v1"

    var dashboardUrlHash: String = ""
    var userHash: String = ""
    var dashboardUserHash: String = ""

    /**
     * One account value for every write and read of the POI tables: the hash of server and user.
     */
    val accountIdentifier: String
        get() = dashboardUserHash
}
