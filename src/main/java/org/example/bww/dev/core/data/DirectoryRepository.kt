/*
 * Serves a read-only directory of facilities stored in two bundled SQLite collections, "osm" and
 * "registry". db installs each asset into no-backup storage once its SHA-256 matches the manifest,
 * then caches the open handle for that collection. Every query method runs on Dispatchers.IO,
 * queries both collections and merges the results. search builds a parameterised WHERE clause from
 * the filter. Without an origin it counts and orders rows in SQL; with an origin it narrows rows
 * by a bounding box and then by exact haversine distance in Kotlin. read turns any facilities row
 * into a DirectoryFacility.
 */
package org.example.bww.dev.core.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DirectoryRepository(context: Context) {
  private val app = context.applicationContext
  /**
   * Open handles keyed by collection name, filled only under db's lock and never closed in this
   * class.
   */
  private val databases = linkedMapOf<String, SQLiteDatabase>()
  /**
   * This order decides the order in which rows are merged before sorting; get maps the "osm_" and
   * "dghs_" id prefixes onto these two names.
   */
  internal val collections = listOf("osm", "registry")
  /**
   * Rows per page; search also uses it to cap how many rows each collection returns before the
   * merge.
   */
  internal val pageSize = 50

  /** True once both collections have been installed and opened. */
  val isReady: Boolean
    @Synchronized get() = databases.keys.containsAll(collections)

  // Copies the bundled database out of the assets (verified against the manifest checksum) and opens it read-only.
  @Synchronized
  internal fun db(collection: String): SQLiteDatabase = databases.getOrPut(collection) {
      val assetName = "directory_$collection.sqlite"
      val expected =
          JSONObject(
              app.assets.open("directory/directory_manifest.json").bufferedReader().use {
                it.readText()
              },
            )
            .getString(assetName)
      // The manifest entry must be 64 lowercase hex characters, the form digest produces, so a
      // malformed entry fails before any file is touched.
      require(Regex("[a-f0-9]{64}").matches(expected))
      fun digest(file: File): String {
          val hash = MessageDigest.getInstance("SHA-256")
          file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              hash.update(buffer, 0, read)
            }
          }
          // Each byte becomes two lowercase hex digits, matching the form of the manifest value.
          return hash.digest().joinToString("") { "%02x".format(it) }
      }

      val directory = File(app.noBackupFilesDir, "directory").apply { mkdirs() }
      // The first 16 hex characters of the checksum become part of the file name, so a changed
      // asset gets a new file name; the digest check still guards any reused name.
      val installed = File(directory, "${expected.take(16)}_$assetName")
      // An installed copy is rehashed on each first open per process, and a missing or altered
      // copy is reinstalled.
      if (!installed.isFile || digest(installed) != expected) {
        // The file is staged in the same directory so that renameTo can move the verified copy
        // into place.
        val staged = File.createTempFile("directory_", ".tmp", directory)
        try {
          app.assets.open("directory/$assetName").use { input ->
            staged.outputStream().use { output -> input.copyTo(output) }
          }
          if (digest(staged) != expected) error("Directory asset checksum mismatch")
          if (!staged.renameTo(installed)) error("Directory installation failed")
        } finally {
          // After a successful rename the staged path no longer exists, so this delete only
          // removes leftovers from failed attempts.
          staged.delete()
        }
      }
      // If check fails on schema version, the exception leaves the getOrPut lambda, so nothing is
      // cached for that collection.
      SQLiteDatabase.openDatabase(
          installed.absolutePath,
          null,
          SQLiteDatabase.OPEN_READONLY,
        )
        .also { check(it.version == 1) { "Unsupported directory schema" } }
    }

  /**
   * distinct merges areas that appear in both collections, and the result is sorted by division,
   * district and upazila.
   */
  suspend fun areas(): List<DirectoryArea> = withContext(Dispatchers.IO) {
    collections
      .flatMap { collection ->
        db(collection)
          .rawQuery(
              "SELECT division,district,district_bn,upazila FROM admin_areas",
              null,
            )
          .use { cursor ->
            buildList {
              while (cursor.moveToNext()) {
                add(
                  DirectoryArea(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                  )
                )
              }
            }
          }
      }
      .distinct()
      .sortedWith(compareBy(DirectoryArea::division, DirectoryArea::district, DirectoryArea::upazila))
  }

  suspend fun types(category: String): List<String> = withContext(Dispatchers.IO) {
    collections
      .flatMap { collection ->
        db(collection)
          .rawQuery(
              "SELECT DISTINCT facility_type FROM facilities WHERE category=?",
              arrayOf(category),
          )
          .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
      }
      .distinct()
      .sorted()
  }

  /**
   * The id prefix picks the collection; an id with any other prefix returns null without opening a
   * database.
   */
  suspend fun get(id: String): DirectoryFacility? = withContext(Dispatchers.IO) {
    val collection = when {
      id.startsWith("osm_") -> "osm"
      id.startsWith("dghs_") -> "registry"
      else -> return@withContext null
    }
    db(collection)
      .rawQuery("SELECT * FROM facilities WHERE id=?", arrayOf(id))
      .use { cursor -> if (cursor.moveToFirst()) read(cursor, collection) else null }
  }

  suspend fun search(filter: DirectoryFilter): DirectoryPage = withContext(Dispatchers.IO) {
    // Out-of-range page, radius or category values throw IllegalArgumentException before any query
    // runs.
    require(filter.page in 0..2_000)
    require(filter.radiusKm in 1.0..250.0)
    require(filter.category in setOf("direct", "indirect"))
    val predicates = mutableListOf("category=?")
    val args = mutableListOf(filter.category)
    // Unless ancillary is set, direct-care searches keep only core_care rows; indirect searches
    // ignore the flag.
    if (filter.category == "direct" && !filter.ancillary) predicates += "core_care=1"
    if (filter.type.isNotBlank()) {
        predicates += "facility_type=?"
        args += filter.type
    }
    listOf(
        "division" to filter.division,
        "district" to filter.district,
        "upazila" to filter.upazila,
    )
      .forEach { (name, value) ->
        if (value.isNotBlank()) {
          // Column names come only from the fixed list above, and user values are always bound as
          // arguments.
          predicates += "$name=?"
          args += value
        }
      }
    // The query is normalized, split on spaces and capped at 12 terms, and every term must match.
    val terms =
        normalize(filter.query)
          .split(" ")
          .filter(String::isNotBlank)
          .take(12)
    terms.forEach { term ->
      predicates += "search_text LIKE ? ESCAPE '\\'"
      // Backslash, % and _ are escaped so they match literally; for example the term 5%_a becomes
      // %5\%\_a%.
      args +=
          "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
    }
    // Coarse bounding box around the origin; exact distances are filtered after reading.
    filter.origin?.let { center ->
      val earthRadiusKm = 6371.0088
      // For example, a 10 km radius gives about 0.00157 rad, so latDelta is about 0.09°. At
      // latitude 23.7 the cosine is about 0.916, so lonSine is about 0.00171 and lonDelta about
      // 0.098°. The 1e-6 margins widen the box slightly.
      val angular = filter.radiusKm / earthRadiusKm
      val latDelta = Math.toDegrees(angular) + 1e-6
      val lonSine =
          sin(angular) /
              cos(Math.toRadians(center.latitude))
                  .coerceAtLeast(1e-6)
      // Near the poles, or with a large radius, lonSine reaches 1, and then the full longitude
      // range is allowed.
      val lonDelta = if (lonSine >= 1.0) {
          180.0
      } else {
          Math.toDegrees(
              asin(lonSine),
            ) +
              1e-6
      }
      predicates += "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?"
      args += listOf(
          center.latitude - latDelta,
          center.latitude + latDelta,
          center.longitude - lonDelta,
          center.longitude + lonDelta,
        )
        .map { it.toString() }
    }
    val where = predicates.joinToString(" AND ")
    val offset = filter.page * pageSize
    // Sum of the per-collection counts; it is filled only when there is no origin.
    var exactTotal = 0
    val items = buildList {
      collections.forEach { collection ->
        val database = db(collection)
        if (filter.origin == null) {
          database
            .rawQuery(
                "SELECT count(*) FROM facilities WHERE $where",
                args.toTypedArray(),
            )
            .use { cursor ->
              cursor.moveToFirst()
              exactTotal += cursor.getInt(0)
            }
        }
        // Without an origin, unnamed rows sort last, then rows sort by lower-cased English or
        // local name and by id. Each collection is cut to offset+pageSize rows. With an origin
        // every row in the box is read.
        val suffix =
            if (filter.origin == null) {
            " ORDER BY " +
              "CASE WHEN name='' AND name_en='' AND name_bn='' THEN 1 ELSE 0 END, " +
              "lower(CASE WHEN name_en!='' THEN name_en ELSE name END), id " +
              "LIMIT ${offset + pageSize}"
          } else ""
        database
          .rawQuery("SELECT * FROM facilities WHERE $where$suffix", args.toTypedArray())
          .use { cursor ->
            while (cursor.moveToNext()) {
              val item = read(cursor, collection)
              val distance =
                  if (filter.origin == null) {
                   null
                } else {
                   // Rows without coordinates get a null distance, so an origin search drops them.
                   item.point?.let { distanceKm(filter.origin, it) }
                }
              when {
                filter.origin == null -> add(item)
                distance != null && distance <= filter.radiusKm -> add(item.copy(distanceKm = distance))
              }
            }
          }
      }
    }
        .let { rows ->
          if (filter.origin == null) rows.sortedWith(
            compareBy(
              { if (it.name.isBlank() && it.nameEn.isBlank() && it.nameBn.isBlank()) 1 else 0 },
              { (it.nameEn.ifBlank { it.name }).lowercase(Locale.ROOT) },
              { it.id },
            ),
          )
          else rows.sortedWith(
            compareBy<DirectoryFacility> { it.distanceKm }.thenBy { it.id },
          )
        }
    // For page 3 the offset is 150. With an origin, the total is the number of rows inside the
    // radius, because all of them were read.
    DirectoryPage(items.drop(offset).take(pageSize), if (filter.origin == null) exactTotal else items.size, filter.page, pageSize)
  }

  /**
   * Needs every named column in the cursor, as SELECT * provides; getColumnIndexOrThrow throws if
   * one is missing.
   */
  internal fun read(c: Cursor, collection: String): DirectoryFacility {
      // A null column value becomes an empty string.
      fun s(name: String) = c.getString(c.getColumnIndexOrThrow(name)).orEmpty()
      // Blank values become null for the optional fields.
      fun nullable(name: String) = s(name).ifBlank { null }
      val latitudeIndex = c.getColumnIndexOrThrow("latitude")
      return DirectoryFacility(
        s("id"),
        s("source_id"),
        s("name"),
        s("name_bn"),
        s("name_en"),
        s("division"),
        s("district"),
        s("district_bn"),
        s("upazila"),
        s("address"),
        s("address_kind"),
        s("category"),
        s("facility_type"),
        if (c.isNull(latitudeIndex)) null else DirectoryPoint(
          c.getDouble(latitudeIndex),
          c.getDouble(c.getColumnIndexOrThrow("longitude")),
        ),
        s("coordinate_kind"),
        nullable("phone"),
        nullable("email"),
        s("verification_status"),
        nullable("verified_at"),
        s("maternity_status"),
        s("emergency_status"),
        nullable("source_snapshot"),
        s("imported_at"),
        s("source_url"),
        s("source_speciality"),
        s("quality_flags"),
        collection,
      )
  }

  companion object {
    /**
     * NFKC folds compatibility forms such as fullwidth letters. For example, "  Dhaka\tMedical "
     * becomes "dhaka medical".
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT).trim().replace(
            Regex("\\s+"),
            " ",
        )

    // Haversine great-circle distance.
    fun distanceKm(a: DirectoryPoint, b: DirectoryPoint): Double {
        val earthRadiusKm = 6371.0088
        val dLat = Math.toRadians(
          b.latitude - a.latitude,
        )
        val dLon = Math.toRadians(
          b.longitude - a.longitude,
        )
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val h =
            sin(dLat / 2).pow(2) +
                cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        // coerceIn keeps rounding just outside 0..1 from making sqrt or asin return NaN.
        return 2 * earthRadiusKm * asin(
          sqrt(
            h.coerceIn(
              0.0,
              1.0,
            ),
          ),
        )
    }
  }
}
