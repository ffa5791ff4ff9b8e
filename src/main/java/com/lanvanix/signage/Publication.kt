/*
 * Parses one publication JSON document for a given tenant and rejects anything that strays from a
 * fixed shape. Failures surface as exceptions from require, requireNotNull or org.json rather than
 * as partial results. Assets are validated first and indexed by id, so each item can then be
 * checked against the kind of the asset it names. The final checks tie the two lists together:
 * each asset must be referenced by at least one item.
 */
package com.lanvanix.signage

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

data class Publication(
    val raw: String,
    val id: String,
    val tenant: String,
    val assets: List<Asset>,
    val items: List<Occurrence>,
) {
    companion object {
        fun parse(raw: String, tenant: String): Publication {
            // String.toByteArray defaults to UTF-8, so the 1 MiB cap counts encoded bytes and is
            // checked before any JSON parsing.
            require(raw.toByteArray().size <= 1_048_576)
            val root = JSONObject(raw)
            root.keysExactly(
                "schema_version", "publication_id", "tenant_id", "playlist_id", "playlist_revision",
                "min_player_protocol", "created_at", "assets", "items",
            )
            require(root.integer("schema_version") == 1L && root.integer("min_player_protocol") == 1L)
            // Only the tenant id is compared against the caller's tenant; the playlist id is
            // passed through id() and its result is discarded.
            val pid = id(root.getString("publication_id")); id(root.getString("playlist_id")); require(id(root.getString("tenant_id")) == tenant)
            // The revision is read only so integer() can validate it, and its value is not kept.
            root.integer("playlist_revision")
            val createdAt = root.getString("created_at")
            // The regex allows an optional fraction of 1 to 6 digits, which is stripped before
            // parsing because the date pattern has none. A non-lenient parser rejects impossible
            // months or days.
            require(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d{1,6})?Z""").matches(createdAt))
            requireNotNull(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                isLenient = false; timeZone = TimeZone.getTimeZone("UTC")
            }.parse(createdAt.replace(Regex("""\.\d+Z$"""), "Z")))
            val assetsArray = root.getJSONArray("assets"); val itemsArray = root.getJSONArray("items")
            // Each list must hold 1 to 1000 entries.
            require(assetsArray.length() in 1 until 1001 && itemsArray.length() in 1 until 1001)
            val assets = (0 until assetsArray.length()).map { index ->
                val entry = assetsArray.getJSONObject(index); val kind = entry.getString("kind")
                val names = arrayOf(
                    "asset_id", "sha256", "bytes", "width", "height", "profile_id", "kind", "mime")
                // The key check runs before kind is validated, so an unknown kind fails here or at
                // the next require.
                if (kind == "video") {
                    entry.keysExactly(*names, "measured_duration_ms")
                } else {
                    entry.keysExactly(*names)
                }
                require(kind in setOf("image", "video"))
                val mime = entry.getString("mime")
                require(if (kind == "image") {
                    mime in setOf("image/jpeg", "image/png")
                } else {
                    mime == "video/mp4"
                })
                val profile = entry.getString("profile_id")
                require(profile == if (kind == "image") "image-sdr-1920-v1" else "avc-baseline-720-sdr-v1")
                entry.integer("width", 1, 1920); entry.integer("height", 1, 1920)
                if (kind == "video") entry.integer("measured_duration_ms", 1, 3_600_000)
                val sha256 = entry.getString("sha256")
                require(sha256.matches(Regex("[0-9a-f]{64}")))
                // The asset size must be between 1 byte and 512 MiB.
                Asset(id(entry.getString("asset_id")), sha256, entry.integer("bytes", 1, 512L * 1024 * 1024), kind, mime)
            }
            require(assets.map { it.id }.toSet().size == assets.size)
            val byId = assets.associateBy { it.id }
            val items = (0 until itemsArray.length()).map { index ->
                val entry = itemsArray.getJSONObject(index); val kind = entry.getString("kind")
                val names = arrayOf("occurrence_id", "asset_id", "kind", "fit")
                // Only image items carry duration_ms; video items get a null duration in their
                // Occurrence.
                if (kind == "image") entry.keysExactly(*names, "duration_ms") else entry.keysExactly(*names)
                val asset = id(entry.getString("asset_id"))
                // An unknown asset id yields null, which never equals kind, so dangling references
                // fail here.
                require(byId[asset]?.kind == kind)
                val fit = entry.getString("fit"); require(fit in setOf("fit", "fill"))
                Occurrence(id(entry.getString("occurrence_id")), asset, kind, fit, if (kind == "image") entry.integer("duration_ms", 1000, 3_600_000) else null)
            }
            require(items.map { it.id }.toSet().size == items.size)
            // Set equality demands that every asset is used by at least one item; a single asset
            // may still back several items.
            require(items.map { it.assetId }.toSet() == byId.keys)
            return Publication(raw, pid, tenant, assets, items)
        }
    }
}
