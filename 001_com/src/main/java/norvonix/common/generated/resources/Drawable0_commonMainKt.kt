/*
 * Declares drawable resources as lazily built properties on Res.drawable and registers them by
 * name in a map. Each property wraps one file path, built from the shared MD prefix, in a
 * DrawableResource whose id is "drawable:" plus the property name, and nothing is created until
 * that property is first read. _collectCommonMainDrawable0Resources reads every property and
 * stores it under its bare name, so a lookup by name and direct property access hand back the same
 * cached object. Adding an image means a new property here, a matching put line in that function,
 * and a file at the path the property names.
 */
package norvonix.common.generated.resources

import kotlin.collections.MutableMap
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Common prefix for every file path in this file; each path appends "drawable/" and then the file
 * name with its extension. For ic_app the full string becomes
 * "composeResources/norvonix.common.generated.resources/drawable/ic_app.png". Changing this value
 * moves the lookup location of every resource at once, so it has to match where the files are
 * packaged.
 */
private const val MD: String = "composeResources/norvonix.common.generated.resources/"

/**
 * Every property below has this shape: an annotation with an Int argument, an internal extension
 * on Res.drawable, and a lazy delegate. The lazy block runs once, on first read, and its result is
 * kept for later reads. Kotlin's default lazy mode synchronizes that first run, so two threads
 * reading at the same moment still get one shared instance.
 */
@ResourceContentHash(-1344417723)
internal val Res.drawable.Garvimex_icon: DrawableResource by lazy {
      // The id string is "drawable:" followed by the property name exactly. The set holds a single
      // ResourceItem with an empty qualifier set, so there is no variant to choose between for any
      // locale, theme or density. Both trailing arguments are -1 in every item in this file.
      DrawableResource("drawable:Garvimex_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/Garvimex_icon.png", -1, -1),
      ))
    }

@ResourceContentHash(1187888676)
internal val Res.drawable.eclerk_wordmark: DrawableResource by lazy {
      // eclerk_wordmark points at an .xml file, while Garvimex_icon above points at a .png. The
      // extension lives only in the path, not in the id, the property name or the map key, so
      // changing a file's format means editing this path string and nothing else in the entry.
      DrawableResource("drawable:eclerk_wordmark", setOf(
        ResourceItem(setOf(), "${MD}drawable/eclerk_wordmark.xml", -1, -1),
      ))
    }

@ResourceContentHash(-886829573)
internal val Res.drawable.ic_alert_triangle: DrawableResource by lazy {
      DrawableResource("drawable:ic_alert_triangle", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_alert_triangle.xml", -1, -1),
      ))
    }

@ResourceContentHash(99471176)
internal val Res.drawable.ic_app: DrawableResource by lazy {
      // Like Garvimex_icon and macOS_icon, ic_app names a .png file, while every other ic_ entry
      // names an .xml file. All of them are wrapped in the same DrawableResource type with no
      // branching on format here, so the path's extension is the only record of which kind of file
      // it is.
      DrawableResource("drawable:ic_app", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_app.png", -1, -1),
      ))
    }

@ResourceContentHash(-1597338746)
internal val Res.drawable.ic_arrow_back: DrawableResource by lazy {
      DrawableResource("drawable:ic_arrow_back", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_arrow_back.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1733625101)
internal val Res.drawable.ic_cable: DrawableResource by lazy {
      DrawableResource("drawable:ic_cable", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_cable.xml", -1, -1),
      ))
    }

@ResourceContentHash(1681113184)
internal val Res.drawable.ic_calendar: DrawableResource by lazy {
      DrawableResource("drawable:ic_calendar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_calendar.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1452867340)
internal val Res.drawable.ic_check: DrawableResource by lazy {
      DrawableResource("drawable:ic_check", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_check.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1524222840)
internal val Res.drawable.ic_chevron_down: DrawableResource by lazy {
      DrawableResource("drawable:ic_chevron_down", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_chevron_down.xml", -1, -1),
      ))
    }

@ResourceContentHash(-835763791)
internal val Res.drawable.ic_chip: DrawableResource by lazy {
      DrawableResource("drawable:ic_chip", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_chip.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_circle_check: DrawableResource by lazy {
      DrawableResource("drawable:ic_circle_check", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_circle_check.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_circle_dot: DrawableResource by lazy {
      DrawableResource("drawable:ic_circle_dot", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_circle_dot.xml", -1, -1),
      ))
    }

@ResourceContentHash(2131227371)
internal val Res.drawable.ic_clock: DrawableResource by lazy {
      DrawableResource("drawable:ic_clock", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_clock.xml", -1, -1),
      ))
    }

@ResourceContentHash(1411889649)
internal val Res.drawable.ic_close: DrawableResource by lazy {
      DrawableResource("drawable:ic_close", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_close.xml", -1, -1),
      ))
    }

@ResourceContentHash(1733618626)
internal val Res.drawable.ic_copy: DrawableResource by lazy {
      DrawableResource("drawable:ic_copy", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_copy.xml", -1, -1),
      ))
    }

@ResourceContentHash(1535818412)
internal val Res.drawable.ic_crosshair: DrawableResource by lazy {
      DrawableResource("drawable:ic_crosshair", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_crosshair.xml", -1, -1),
      ))
    }

@ResourceContentHash(1365796751)
internal val Res.drawable.ic_cyclone: DrawableResource by lazy {
      DrawableResource("drawable:ic_cyclone", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_cyclone.xml", -1, -1),
      ))
    }

@ResourceContentHash(-873566858)
internal val Res.drawable.ic_dark_mode: DrawableResource by lazy {
      DrawableResource("drawable:ic_dark_mode", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_dark_mode.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1756238342)
internal val Res.drawable.ic_download: DrawableResource by lazy {
      DrawableResource("drawable:ic_download", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_download.xml", -1, -1),
      ))
    }

@ResourceContentHash(2141254239)
internal val Res.drawable.ic_filter: DrawableResource by lazy {
      DrawableResource("drawable:ic_filter", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_filter.xml", -1, -1),
      ))
    }

@ResourceContentHash(809608774)
internal val Res.drawable.ic_fit_screen: DrawableResource by lazy {
      DrawableResource("drawable:ic_fit_screen", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_fit_screen.xml", -1, -1),
      ))
    }

@ResourceContentHash(-950512083)
internal val Res.drawable.ic_help: DrawableResource by lazy {
      DrawableResource("drawable:ic_help", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_help.xml", -1, -1),
      ))
    }

@ResourceContentHash(-938274222)
internal val Res.drawable.ic_info: DrawableResource by lazy {
      DrawableResource("drawable:ic_info", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_info.xml", -1, -1),
      ))
    }

@ResourceContentHash(516762231)
internal val Res.drawable.ic_layers: DrawableResource by lazy {
      DrawableResource("drawable:ic_layers", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_layers.xml", -1, -1),
      ))
    }

@ResourceContentHash(-990425980)
internal val Res.drawable.ic_light_mode: DrawableResource by lazy {
      DrawableResource("drawable:ic_light_mode", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_light_mode.xml", -1, -1),
      ))
    }

@ResourceContentHash(809450309)
internal val Res.drawable.ic_measurements: DrawableResource by lazy {
      DrawableResource("drawable:ic_measurements", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_measurements.xml", -1, -1),
      ))
    }

@ResourceContentHash(475739564)
internal val Res.drawable.ic_memory: DrawableResource by lazy {
      DrawableResource("drawable:ic_memory", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_memory.xml", -1, -1),
      ))
    }

@ResourceContentHash(-798874225)
internal val Res.drawable.ic_more_vert: DrawableResource by lazy {
      DrawableResource("drawable:ic_more_vert", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_more_vert.xml", -1, -1),
      ))
    }

@ResourceContentHash(499242287)
internal val Res.drawable.ic_nav_audit: DrawableResource by lazy {
      // The ic_nav_ entries sit together only because the names are ordered alphabetically.
      // Property order has no effect on behavior, since each property is independent and built
      // lazily on its own first read.
      DrawableResource("drawable:ic_nav_audit", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_audit.xml", -1, -1),
      ))
    }

@ResourceContentHash(1590178330)
internal val Res.drawable.ic_nav_calibration: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_calibration", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_calibration.xml", -1, -1),
      ))
    }

@ResourceContentHash(543303409)
internal val Res.drawable.ic_nav_chart: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_chart", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_chart.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1711319509)
internal val Res.drawable.ic_nav_data: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_data", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_data.xml", -1, -1),
      ))
    }

@ResourceContentHash(521141818)
internal val Res.drawable.ic_nav_device: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_device", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_device.xml", -1, -1),
      ))
    }

@ResourceContentHash(1396599925)
internal val Res.drawable.ic_nav_report: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_report", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_report.xml", -1, -1),
      ))
    }

@ResourceContentHash(-816902484)
internal val Res.drawable.ic_nav_settings: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_settings", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_settings.xml", -1, -1),
      ))
    }

@ResourceContentHash(1380482293)
internal val Res.drawable.ic_nav_wifi: DrawableResource by lazy {
      DrawableResource("drawable:ic_nav_wifi", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_nav_wifi.xml", -1, -1),
      ))
    }

@ResourceContentHash(200194910)
internal val Res.drawable.ic_play: DrawableResource by lazy {
      DrawableResource("drawable:ic_play", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_play.xml", -1, -1),
      ))
    }

@ResourceContentHash(1462813011)
internal val Res.drawable.ic_refresh: DrawableResource by lazy {
      DrawableResource("drawable:ic_refresh", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_refresh.xml", -1, -1),
      ))
    }

@ResourceContentHash(823283672)
internal val Res.drawable.ic_rotate_right: DrawableResource by lazy {
      DrawableResource("drawable:ic_rotate_right", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_rotate_right.xml", -1, -1),
      ))
    }

@ResourceContentHash(2078959491)
internal val Res.drawable.ic_sidebar_menu: DrawableResource by lazy {
      DrawableResource("drawable:ic_sidebar_menu", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_sidebar_menu.xml", -1, -1),
      ))
    }

@ResourceContentHash(2103952664)
internal val Res.drawable.ic_speed: DrawableResource by lazy {
      DrawableResource("drawable:ic_speed", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_speed.xml", -1, -1),
      ))
    }

@ResourceContentHash(-409779734)
internal val Res.drawable.ic_stop: DrawableResource by lazy {
      DrawableResource("drawable:ic_stop", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_stop.xml", -1, -1),
      ))
    }

@ResourceContentHash(-257579735)
internal val Res.drawable.ic_swap_vert: DrawableResource by lazy {
      DrawableResource("drawable:ic_swap_vert", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_swap_vert.xml", -1, -1),
      ))
    }

@ResourceContentHash(1814913023)
internal val Res.drawable.ic_thermostat: DrawableResource by lazy {
      DrawableResource("drawable:ic_thermostat", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_thermostat.xml", -1, -1),
      ))
    }

@ResourceContentHash(955245535)
internal val Res.drawable.ic_timer: DrawableResource by lazy {
      DrawableResource("drawable:ic_timer", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_timer.xml", -1, -1),
      ))
    }

@ResourceContentHash(-594436198)
internal val Res.drawable.ic_water_drop: DrawableResource by lazy {
      DrawableResource("drawable:ic_water_drop", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_water_drop.xml", -1, -1),
      ))
    }

@ResourceContentHash(-111376036)
internal val Res.drawable.ic_zoom_in: DrawableResource by lazy {
      DrawableResource("drawable:ic_zoom_in", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_zoom_in.xml", -1, -1),
      ))
    }

@ResourceContentHash(-529713080)
internal val Res.drawable.ic_zoom_out: DrawableResource by lazy {
      DrawableResource("drawable:ic_zoom_out", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_zoom_out.xml", -1, -1),
      ))
    }

@ResourceContentHash(244111141)
internal val Res.drawable.macOS_icon: DrawableResource by lazy {
      DrawableResource("drawable:macOS_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/macOS_icon.png", -1, -1),
      ))
    }

@ResourceContentHash(254686080)
internal val Res.drawable.product_eclerk_m_2pt: DrawableResource by lazy {
      // The product_ entries point at .jpg files. Names such as product_eclerk_m_2pt and
      // product_eclerk_m_2pt_hp differ only by a suffix, yet each is a separate property with its
      // own path, and no prefix matching happens anywhere in this code.
      DrawableResource("drawable:product_eclerk_m_2pt", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt.jpg", -1, -1),
      ))
    }

@ResourceContentHash(779100245)
internal val Res.drawable.product_eclerk_m_2pt_c_g3: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_2pt_c_g3", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_c_g3.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-20251429)
internal val Res.drawable.product_eclerk_m_2pt_g2_120_b_k: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_2pt_g2_120_b_k", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_g2_120_b_k.jpg", -1, -1),
      ))
    }

@ResourceContentHash(2031709382)
internal val Res.drawable.product_eclerk_m_2pt_hp: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_2pt_hp", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_hp.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-508158741)
internal val Res.drawable.product_eclerk_m_2pt_site: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_2pt_site", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_site.jpg", -1, -1),
      ))
    }

@ResourceContentHash(1420226186)
internal val Res.drawable.product_eclerk_m_cryo: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_cryo", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_cryo.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-1398503491)
internal val Res.drawable.product_eclerk_m_k: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_k", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_k.jpg", -1, -1),
      ))
    }

@ResourceContentHash(436065856)
internal val Res.drawable.product_eclerk_m_k_hp: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_k_hp", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_k_hp.jpg", -1, -1),
      ))
    }

@ResourceContentHash(1750984135)
internal val Res.drawable.product_eclerk_m_kit: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_kit", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_kit.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-1156208894)
internal val Res.drawable.product_eclerk_m_pt: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_pt", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_pt.jpg", -1, -1),
      ))
    }

@ResourceContentHash(1749834254)
internal val Res.drawable.product_eclerk_m_pt_hp: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_pt_hp", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_pt_hp.jpg", -1, -1),
      ))
    }

@ResourceContentHash(1750984135)
internal val Res.drawable.product_eclerk_m_refrigerator_kit: DrawableResource by lazy {
      // This property and product_eclerk_m_kit have separate ids and separate paths. Reading one
      // does not create the other, because each lazy delegate holds its own state.
      DrawableResource("drawable:product_eclerk_m_refrigerator_kit", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_refrigerator_kit.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-1045487900)
internal val Res.drawable.product_eclerk_m_rht: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_rht", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_rht.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-891679513)
internal val Res.drawable.product_eclerk_m_rhtp: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_rhtp", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_rhtp.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-1839390613)
internal val Res.drawable.product_eclerk_m_t: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_t", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_t.jpg", -1, -1),
      ))
    }

@ResourceContentHash(-1060724384)
internal val Res.drawable.product_eclerk_m_t_site: DrawableResource by lazy {
      DrawableResource("drawable:product_eclerk_m_t_site", setOf(
        ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_t_site.jpg", -1, -1),
      ))
    }

/**
 * Fills a map that the caller owns and does not clear it first. map.put replaces any value already
 * stored under the same key, so calling this twice, or on a map that already holds these keys,
 * still leaves one entry per name. Each right-hand side reads a lazy property, so one call creates
 * every DrawableResource declared above, not only the ones later looked up. The
 * InternalResourceApi marker means callers have to opt in to use it.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are listed in case-sensitive order, where uppercase sorts before lowercase. That is why
  // "Garvimex_icon" comes first and "macOS_icon" comes after the "ic_" entries. A property added
  // above needs a matching line here, or it can be read as a property but cannot be found by name
  // through this map.
  map.put("Garvimex_icon", Res.drawable.Garvimex_icon)
  // Keys carry no "drawable:" prefix and no extension. "eclerk_wordmark" here maps to the resource
  // whose id is "drawable:eclerk_wordmark" and whose path ends in "eclerk_wordmark.xml". Nothing
  // checks that a key equals its property's name: a line putting "ic_cable" with
  // Res.drawable.ic_chip would compile and return the wrong image.
  map.put("eclerk_wordmark", Res.drawable.eclerk_wordmark)
  map.put("ic_alert_triangle", Res.drawable.ic_alert_triangle)
  map.put("ic_app", Res.drawable.ic_app)
  map.put("ic_arrow_back", Res.drawable.ic_arrow_back)
  map.put("ic_cable", Res.drawable.ic_cable)
  map.put("ic_calendar", Res.drawable.ic_calendar)
  map.put("ic_check", Res.drawable.ic_check)
  map.put("ic_chevron_down", Res.drawable.ic_chevron_down)
  map.put("ic_chip", Res.drawable.ic_chip)
  map.put("ic_circle_check", Res.drawable.ic_circle_check)
  map.put("ic_circle_dot", Res.drawable.ic_circle_dot)
  map.put("ic_clock", Res.drawable.ic_clock)
  map.put("ic_close", Res.drawable.ic_close)
  map.put("ic_copy", Res.drawable.ic_copy)
  map.put("ic_crosshair", Res.drawable.ic_crosshair)
  map.put("ic_cyclone", Res.drawable.ic_cyclone)
  map.put("ic_dark_mode", Res.drawable.ic_dark_mode)
  map.put("ic_download", Res.drawable.ic_download)
  map.put("ic_filter", Res.drawable.ic_filter)
  map.put("ic_fit_screen", Res.drawable.ic_fit_screen)
  map.put("ic_help", Res.drawable.ic_help)
  map.put("ic_info", Res.drawable.ic_info)
  map.put("ic_layers", Res.drawable.ic_layers)
  map.put("ic_light_mode", Res.drawable.ic_light_mode)
  map.put("ic_measurements", Res.drawable.ic_measurements)
  map.put("ic_memory", Res.drawable.ic_memory)
  map.put("ic_more_vert", Res.drawable.ic_more_vert)
  // A new navigation icon goes among these lines in the same order. Where a line is placed changes
  // only the order of insertion, not which resource a key returns.
  map.put("ic_nav_audit", Res.drawable.ic_nav_audit)
  map.put("ic_nav_calibration", Res.drawable.ic_nav_calibration)
  map.put("ic_nav_chart", Res.drawable.ic_nav_chart)
  map.put("ic_nav_data", Res.drawable.ic_nav_data)
  map.put("ic_nav_device", Res.drawable.ic_nav_device)
  map.put("ic_nav_report", Res.drawable.ic_nav_report)
  map.put("ic_nav_settings", Res.drawable.ic_nav_settings)
  map.put("ic_nav_wifi", Res.drawable.ic_nav_wifi)
  map.put("ic_play", Res.drawable.ic_play)
  map.put("ic_refresh", Res.drawable.ic_refresh)
  map.put("ic_rotate_right", Res.drawable.ic_rotate_right)
  map.put("ic_sidebar_menu", Res.drawable.ic_sidebar_menu)
  map.put("ic_speed", Res.drawable.ic_speed)
  map.put("ic_stop", Res.drawable.ic_stop)
  map.put("ic_swap_vert", Res.drawable.ic_swap_vert)
  map.put("ic_thermostat", Res.drawable.ic_thermostat)
  map.put("ic_timer", Res.drawable.ic_timer)
  map.put("ic_water_drop", Res.drawable.ic_water_drop)
  map.put("ic_zoom_in", Res.drawable.ic_zoom_in)
  map.put("ic_zoom_out", Res.drawable.ic_zoom_out)
  // "macOS_icon" keeps its capital letters. String keys compare case-sensitively, so a lookup for
  // "macos_icon" finds nothing even though the property exists.
  map.put("macOS_icon", Res.drawable.macOS_icon)
  // "product_eclerk_m_2pt" and "product_eclerk_m_2pt_hp" are distinct keys. A lookup for the
  // shorter name never returns the longer entry, and the reverse also holds.
  map.put("product_eclerk_m_2pt", Res.drawable.product_eclerk_m_2pt)
  map.put("product_eclerk_m_2pt_c_g3", Res.drawable.product_eclerk_m_2pt_c_g3)
  map.put("product_eclerk_m_2pt_g2_120_b_k", Res.drawable.product_eclerk_m_2pt_g2_120_b_k)
  map.put("product_eclerk_m_2pt_hp", Res.drawable.product_eclerk_m_2pt_hp)
  map.put("product_eclerk_m_2pt_site", Res.drawable.product_eclerk_m_2pt_site)
  map.put("product_eclerk_m_cryo", Res.drawable.product_eclerk_m_cryo)
  map.put("product_eclerk_m_k", Res.drawable.product_eclerk_m_k)
  map.put("product_eclerk_m_k_hp", Res.drawable.product_eclerk_m_k_hp)
  map.put("product_eclerk_m_kit", Res.drawable.product_eclerk_m_kit)
  map.put("product_eclerk_m_pt", Res.drawable.product_eclerk_m_pt)
  map.put("product_eclerk_m_pt_hp", Res.drawable.product_eclerk_m_pt_hp)
  // Like every line here, this reads the property, which runs its lazy block if nothing has read
  // it yet. Once the function returns, every listed resource has been created and cached.
  map.put("product_eclerk_m_refrigerator_kit", Res.drawable.product_eclerk_m_refrigerator_kit)
  map.put("product_eclerk_m_rht", Res.drawable.product_eclerk_m_rht)
  map.put("product_eclerk_m_rhtp", Res.drawable.product_eclerk_m_rhtp)
  map.put("product_eclerk_m_t", Res.drawable.product_eclerk_m_t)
  // "product_eclerk_m_t_site" sorts after "product_eclerk_m_t" because a string that extends a
  // shorter one sorts after it. All keys put by this function are distinct, so within one call no
  // entry overwrites another, and the map ends with one entry per put line.
  map.put("product_eclerk_m_t_site", Res.drawable.product_eclerk_m_t_site)
}
