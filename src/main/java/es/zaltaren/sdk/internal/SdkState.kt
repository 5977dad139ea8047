/*
 * Process-wide holder for the SDK's shared objects. Most are lateinit and must be assigned before
 * they are read, or the read throws UninitializedPropertyAccessException. syncLanguage compares
 * the stored language with the current one and invalidates the communication cache when it
 * changes. initDatabase opens or reuses the Room database whose file name depends on the dashboard
 * URL.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.communication.CommunicationManager
import es.zaltaren.sdk.internal.db.SdkDatabase
import es.zaltaren.sdk.location.LocationManager
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executor

/**
 * Stores the shared state of the SDK:
 * - context
 * - database, managers and connection apis
 */
internal object SdkState {
    @JvmField
    var options: InternalOptions = InternalOptions()

    lateinit var baseUrl: String
    lateinit var appContext: Context
    lateinit var broadcaster: LocalBroadcastManager
    lateinit var locationTracker: LocationTracker
    lateinit var communicationManager: CommunicationManager

    /**
     * These accessors resolve on each call, so they follow the database after initDatabase replaces
     * it.
     */
    fun indoorPoisWithCategoriesDao(): IndoorPoiDao {
            return database.indoorPoiDao()
        }
    fun configurationStore(): ConfigurationStore {
            return database.configurationStore()
        }
    lateinit var buildingLoader: BuildingRepository
    lateinit var languageSettings: LanguageSettings

    lateinit var locationSource: LocationUpdatesManager
    lateinit var settings: SdkSettings
    lateinit var scanner: UnifiedScanner
    lateinit var realtimeCallback: RealtimeLocationCallback
    lateinit var navigator: NavigationManagerImpl
    lateinit var sensorRegistration: SensorRegistration
    lateinit var locationManager: LocationManager

    /**
     * Created eagerly on the main looper, so posted work runs on the main thread.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())
    lateinit var executor: Executor
    lateinit var database: SdkDatabase

    lateinit var positionCache: CachedLocationProvider
    lateinit var cache: CompositeCacheManager

    /**
     * Needs languageSettings to be set. On the first run the language is stored without
     * invalidating anything. On a change, for example saved "en" and current "es", it stores "es"
     * and invalidates the communication cache.
     */
    fun syncLanguage() {
        val savedLanguage =
            languageSettings.preferences.getString(languageSettings.languageKey, "")
        // When no current language is available, the method returns and leaves the saved value as
        // it is.
        val currentLanguage = LanguageProvider.getCurrentLanguage() ?: return
        if (savedLanguage == null || savedLanguage.isEmpty()) {
            languageSettings.preferences.edit().putString(languageSettings.languageKey, currentLanguage).apply()
        } else if (!savedLanguage.equals(currentLanguage)) {
            languageSettings.preferences.edit().putString(languageSettings.languageKey, currentLanguage).apply()
            ZaltarenSdk.communicationManager().invalidateCache()
        }
    }

    /**
     * The database file is named after the URL host: host "a.b" gives "zaltaren-db-a.b.sqlite", while
     * the default dashboard gives "zaltaren-db.sqlite".
     */
    fun initDatabase(baseUrl: String) {
        val context = appContext
        // Locking on the SdkDatabase class means concurrent calls check and replace the shared
        // instance one at a time.
        database = synchronized(SdkDatabase::class.java) {
            val host = try {
                URL(baseUrl).host
            } catch (e: MalformedURLException) {
                // A malformed URL surfaces as IllegalStateException rather than
                // MalformedURLException.
                throw IllegalStateException("$baseUrl is not a valid url")
            }
            // The default dashboard keeps the database name without a host suffix
            val databaseName = String.format(
                "%s%s%s", "zaltaren-db",
                if (baseUrl == "https://dashboard.sdk.example") "" else String.format("-%s", host),
                ".sqlite"
            )
            // Reuses the open database when the name matches. Otherwise it closes the old one
            // before opening the new file, so switching dashboards switches databases.
            if (SdkDatabase.instance == null || databaseName != SdkDatabase.databaseName) {
                SdkDatabase.instance?.close()
                SdkDatabase.databaseName = databaseName
                // The listed migrations step from version 1 to 7. When Room finds no migration
                // path, it drops and recreates the tables, losing their data.
                SdkDatabase.instance = Room.databaseBuilder(
                    context.applicationContext, SdkDatabase::class.java, SdkDatabase.databaseName
                )
                    .fallbackToDestructiveMigration()
                    .addMigrations(
                        SdkDatabase.MIGRATION_1_2, SdkDatabase.MIGRATION_2_3, SdkDatabase.MIGRATION_3_4,
                        SdkDatabase.MIGRATION_4_5, SdkDatabase.MIGRATION_5_6, SdkDatabase.MIGRATION_6_7
                    )
                    .build()
            }
            // Non-null at this point, because the branch above assigns it whenever it was missing.
            SdkDatabase.instance!!
        }
    }
}
