/*
 * Runs BuildingRepository's building-editing calls and the click upload of an event occurrence
 * against SdkRule's backend server. It checks both the value each handler gets and the JSON the
 * server wrote under the uploads directory.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.model.geofencing.EventAction
import es.zaltaren.sdk.model.geofencing.EventOccurrence
import java.io.File
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The building-editing calls and the event-occurrence upload against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BuildingEditsAndEventsTest {
    @get:Rule
    val sdk = SdkRule()
    /**
     * The editing calls are reached through BuildingRepository, so the communication manager must
     * implement it or the cast throws.
     */
    private val repository get() = ZaltarenSdk.communicationManager() as BuildingRepository

    @Test
    fun railWidthSetThenReadBack() {
        assertEquals(2.5f, sdk.result<Any> { repository.updateRailWidth("1", 2.5f, it) }.getOrThrow())
        assertEquals(2.5f, sdk.result<Float> { repository.fetchRailWidth("1", it) }.getOrThrow())
    }

    @Test
    fun markedPointsPatchedAndLogout() {
        sdk.result<Any> { repository.patchMarked("1", 3, listOf("a", "b"), it) }.getOrThrow()
        val stored = JSONObject(File(sdk.uploads, "buildings/1/marked.json").readText())
        assertEquals("""{"building_id":"1","version":3,"marked":["a","b"]}""", stored.toString())
        // logout answers true on success.
        assertEquals(true, sdk.result<Any> { repository.logout(it) }.getOrThrow())
    }

    @Test
    fun clickStoredByTheServer() {
        val clicked = Date(1700000000000)
        val occurrence = sdk.result<EventOccurrence> {
            ZaltarenSdk.communicationManager().uploadEventAction(EventOccurrence(7, "abc", clicked, null), EventAction.CLICK, it)
        }.getOrThrow()
        // The returned occurrence keeps the id, phone id and click time of the one sent.
        assertEquals(listOf(7L, "abc", clicked), listOf(occurrence.id, occurrence.phoneId, occurrence.whenClicked))
        // The server stores the phone id as encoded_macaddr and the click time in UTC with
        // milliseconds.
        assertEquals(
            """{"occurrence":{"encoded_macaddr":"abc","clicked_at":"2023-11-14T22:13:20.000Z"}}""",
            File(sdk.uploads, "event_occurrences/7/click.json").readText()
        )
    }
}
