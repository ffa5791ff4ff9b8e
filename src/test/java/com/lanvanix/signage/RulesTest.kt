/*
 * Robolectric tests of the data rules: manifest parsing and each refusal, the playback lease
 * window across clock readings and reboots, update spec parsing, server URL checks, and
 * LocalData's slots and event queue. Each refusal case mutates a fresh copy of one valid manifest.
 */
package com.lanvanix.signage

import org.robolectric.RuntimeEnvironment
import com.lanvanix.signage.network.ServerConfiguration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val tenant = "00000000-0000-4000-8000-000000000001"
    private val image = "00000000-0000-4000-8000-0000000000a1"
    private val video = "00000000-0000-4000-8000-0000000000a2"

    /**
     * One image asset and one video asset, each used by one item; the image item uses "fit" with
     * 5000 ms, and the video item uses "fill" with no duration, its asset carrying the measured
     * duration.
     */
    private fun manifest(): JSONObject = JSONObject()
        .put("schema_version", 1).put("publication_id", "00000000-0000-4000-8000-0000000000p1".replace("p", "b"))
        .put("tenant_id", tenant).put("playlist_id", "00000000-0000-4000-8000-0000000000c1")
        .put("playlist_revision", 3).put("min_player_protocol", 1).put("created_at", "2026-12-01T10:00:00.123Z")
        .put("assets", JSONArray()
            .put(JSONObject().put("asset_id", image).put("sha256", "a".repeat(64)).put("bytes", 10).put("width", 1920)
                .put("height", 1080).put("profile_id", "image-sdr-1920-v1").put("kind", "image").put("mime", "image/png"))
            .put(JSONObject().put("asset_id", video).put("sha256", "b".repeat(64)).put("bytes", 20).put("width", 1280)
                .put("height", 720).put("profile_id", "avc-baseline-720-sdr-v1").put("kind", "video").put("mime", "video/mp4")
                .put("measured_duration_ms", 4000)))
        .put("items", JSONArray()
            .put(JSONObject().put("occurrence_id", "00000000-0000-4000-8000-0000000000d1").put("asset_id", image)
                .put("kind", "image").put("fit", "fit").put("duration_ms", 5000))
            .put(JSONObject().put("occurrence_id", "00000000-0000-4000-8000-0000000000d2").put("asset_id", video)
                .put("kind", "video").put("fit", "fill")))

    /**
     * True when parse throws on the mutated copy; any exception counts.
     */
    private fun refused(change: JSONObject.() -> Unit): Boolean =
        runCatching { Publication.parse(manifest().apply(change).toString(), tenant) }.isFailure

    private fun JSONObject.asset(index: Int) = getJSONArray("assets").getJSONObject(index)
    private fun JSONObject.item(index: Int) = getJSONArray("items").getJSONObject(index)

    @Test
    fun publicationParsesAValidManifest() {
        val publication = Publication.parse(manifest().toString(), tenant)
        assertEquals(listOf("image", "video"), publication.assets.map { it.kind })
        // The video item has no duration of its own, so it parses as null.
        assertEquals(listOf(5000L, null), publication.items.map { it.duration })
        assertEquals(video, publication.items[1].assetId)
    }

    @Test
    fun publicationRefusesBrokenManifests() {
        // Each entry breaks one rule of an otherwise valid manifest; "unused asset" points the
        // second item at the image and leaves the video asset unused.
        val refusals = mapOf<String, JSONObject.() -> Unit>(
            "extra key" to { put("extra", 1) },
            "other tenant" to { put("tenant_id", "00000000-0000-4000-8000-000000000002") },
            "uppercase id" to { put("publication_id", "00000000-0000-4000-8000-0000000000BB") },
            "month 13" to { put("created_at", "2026-13-01T10:00:00Z") },
            "schema 2" to { put("schema_version", 2) },
            "unknown kind" to { asset(0).put("kind", "audio") },
            "image as mp4" to { asset(0).put("mime", "video/mp4") },
            "wrong profile" to { asset(1).put("profile_id", "image-sdr-1920-v1") },
            "video without duration" to { asset(1).remove("measured_duration_ms") },
            "too wide" to { asset(0).put("width", 1921) },
            "uppercase hash" to { asset(0).put("sha256", "A".repeat(64)) },
            "bytes as text" to { asset(0).put("bytes", "10") },
            "duplicate asset" to { asset(1).put("asset_id", image) },
            "unknown asset" to { item(0).put("asset_id", "00000000-0000-4000-8000-0000000000ff") },
            "kind unlike asset" to { item(1).put("kind", "image").put("duration_ms", 5000) },
            "unused asset" to { item(1).put("asset_id", image).put("kind", "image").put("duration_ms", 5000) },
            "duplicate item" to { item(1).put("occurrence_id", item(0).getString("occurrence_id")) },
            "short image" to { item(0).put("duration_ms", 999) },
            "bad fit" to { item(0).put("fit", "stretch") },
            "no items" to { put("items", JSONArray()) },
            "over 1 MiB" to { put("created_at", " ".repeat(1_048_576)) },
        )
        refusals.forEach { (name, change) -> assertTrue(name, refused(change)) }
    }

    /**
     * Builds a lease received at the given clock reading.
     */
    private fun lease(allowed: Boolean, blockAt: Long?, received: SubscriptionClock) =
        PlaybackLease(allowed, 1_000_000L, blockAt, received)

    @Test
    fun leaseWindowFollowsTheDeadlineAcrossClocks() {
        val received = SubscriptionClock(wall = 50_000L, elapsed = 10_000L, boot = "boot/1")
        // A denied lease is expired even at the moment it arrives; an allowed one without a
        // deadline stays allowed with no time limit.
        assertEquals(PlaybackAccess.EXPIRED, lease(false, null, received).window(received).access)
        assertEquals(PlaybackWindow(PlaybackAccess.ALLOWED), lease(true, null, received).window(received))
        val deadline = lease(true, 1_060_000L, received)
        // The deadline is 60_000 ms after 1_000_000; in the same boot 15_000 ms have elapsed since
        // receipt, which leaves 45_000.
        assertEquals(PlaybackWindow(PlaybackAccess.ALLOWED, 45_000L), deadline.window(SubscriptionClock(0L, 25_000L, "boot/1")))
        // 60_000 ms elapsed reaches the deadline.
        assertEquals(PlaybackAccess.EXPIRED, deadline.window(SubscriptionClock(0L, 70_000L, "boot/1")).access)
        // After a reboot the wall clock spans the gap; set back, it cannot extend the lease.
        assertEquals(PlaybackWindow(PlaybackAccess.ALLOWED, 20_000L), deadline.window(SubscriptionClock(90_000L, 5L, "boot/2")))
        assertEquals(PlaybackAccess.EXPIRED, deadline.window(SubscriptionClock(111_000L, 5L, "boot/2")).access)
        // A wall time earlier than the one at receipt gives only CHECKING.
        assertEquals(PlaybackWindow(PlaybackAccess.CHECKING), deadline.window(SubscriptionClock(49_000L, 5L, "boot/2")))
    }

    private fun spec() = AppUpdateSpec(13, "0.6.0", 1234, "c".repeat(64), "/downloads/signage-13.apk", 21, "d".repeat(64))
        .json()

    @Test
    fun appUpdateSpecParsesAndRefuses() {
        // The package name and SDK 35 match the spec, so it parses back equal.
        val parsed = AppUpdateSpec.parse(spec(), "com.lanvanix.signage.dev", 35)
        assertEquals(AppUpdateSpec(13, "0.6.0", 1234, "c".repeat(64), "/downloads/signage-13.apk", 21, "d".repeat(64)), parsed)
        fun message(value: JSONObject, packageName: String = "com.lanvanix.signage.dev", sdk: Int = 35) =
            runCatching { AppUpdateSpec.parse(value, packageName, sdk) }.exceptionOrNull()?.message
        assertEquals("UPDATE_WRONG_PACKAGE", message(spec(), "com.other"))
        // min_sdk 36 exceeds the SDK 35 given to parse.
        assertEquals("UPDATE_NEWER_ANDROID_REQUIRED", message(spec().put("min_sdk", 36)))
        assertEquals("UPDATE_UNSAFE_PATH", message(spec().put("apk_path", "/downloads/../x.apk")))
        // Each of these must fail, whatever its error code.
        listOf(spec().put("version_code", 0), spec().put("bytes", 67_108_865), spec().put("schema", "x"),
            spec().put("sha256", "c".repeat(63)), spec().put("version_name", "a\nb")).forEach {
            assertTrue(it.toString(), runCatching { AppUpdateSpec.parse(it, "com.lanvanix.signage.dev", 35) }.isFailure)
        }
    }

    @Test
    fun serverConfigurationAcceptsOnlyPlainHttps() {
        // A blank value means Unconfigured, and spaces around a URL are trimmed.
        assertSame(ServerConfiguration.Unconfigured, ServerConfiguration.from("  "))
        val endpoint = ServerConfiguration.from(" https://device-api.example/v1 ") as ServerConfiguration.HttpsEndpoint
        assertEquals("device-api.example", endpoint.uri.host)
        // Refused: plain http, user info, a query, a fragment and an empty host.
        listOf("http://device-api.example", "https://user@device-api.example", "https://device-api.example/?a=1",
            "https://device-api.example/#x", "https:///path").forEach {
            assertTrue(it, runCatching { ServerConfiguration.from(it) }.isFailure)
        }
    }

    @Test
    fun localDataKeepsOnePreviousSlotAndCapsTheEventQueue() {
        val local = LocalData(RuntimeEnvironment.getApplication())
        val publication = Publication.parse(manifest().toString(), tenant)
        assertNull(local.slot("active", tenant))
        local.candidate(publication, 1)
        assertEquals(Slot(publication, 1), local.slot("candidate", tenant))
        // After three activations, active holds generation 3, previous holds only 2, and the
        // candidate is cleared.
        listOf(1L, 2L, 3L).forEach { local.activate(Slot(publication, it)) }
        assertNull(local.slot("candidate", tenant))
        assertEquals(3L, local.slot("active", tenant)?.generation)
        assertEquals(2L, local.slot("previous", tenant)?.generation)
        // A slot lookup for another tenant returns null.
        assertNull(local.slot("active", "00000000-0000-4000-8000-000000000002"))

        repeat(2050) { local.enqueue(JSONObject().put("event_id", "e$it")) }
        local.enqueue(JSONObject().put("event_id", "e2049"))
        // e0 and e1 no longer come back, and events() returns a batch of 20 starting at e2.
        assertEquals((2..21).map { "e$it" }, local.events().map { it.first })
        // The newest event is e2049, carrying report_sequence 2050.
        assertEquals("e2049" to 2050L, local.newestEvent()!!.let { it.first to JSONObject(it.second).getLong("report_sequence") })
        // Marking e2 as sent removes it from the head of the queue.
        local.sent("e2")
        assertEquals("e3", local.events().first().first)
        local.close()
    }
}
