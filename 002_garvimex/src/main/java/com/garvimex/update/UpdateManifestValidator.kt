/*
 * Checks that update manifest and download URLs parse and use HTTPS with a host from a fixed set,
 * throwing otherwise. When the volatile flag is on, loopback test hosts also pass over plain HTTP.
 * Redirect targets are resolved against the current URL and passed to a caller-given validator
 * before being returned.
 */
package com.garvimex.update

import java.net.URI

object UpdateManifestValidator {
  val allowedManifestHosts = setOf("vendor.example", "www.vendor.example")
  val localTestHosts = setOf("localhost", "127.0.0.1")
  const val MAX_REDIRECTS = 5
  @Volatile
  var allowLocalTestHosts: Boolean = false

  fun validateManifestUrl(url: String): URI = parseAllowedHostUri(url, "manifest")

  fun validateDownloadUrl(url: String): URI = parseAllowedHostUri(url, "download")

  fun isRedirectCode(code: Int): Boolean = code in setOf(301, 302, 303, 307, 308)

  fun resolveRedirect(currentUrl: String, location: String?, validate: (String) -> URI): String {
    val loc = location?.trim().orEmpty()
    require(loc.isNotEmpty()) { "Redirect without Location from $currentUrl" }
    val resolved =
        runCatching { URI(currentUrl).resolve(loc).toString() }
            .getOrElse { error("Invalid redirect Location: $loc") }
    // Any exception thrown by the validator propagates, so a disallowed target is never returned.
    validate(resolved)
    return resolved
  }

  private fun parseAllowedHostUri(url: String, label: String): URI {
    val trimmed = url.trim()
    require(trimmed.isNotEmpty()) { "Empty $label URL" }
    val uri =
        runCatching { URI(trimmed) }
            .getOrElse { error("Invalid $label URL: $trimmed") }
    val host = uri.host?.lowercase()
    // Local test hosts may use plain HTTP when explicitly enabled
    if (allowLocalTestHosts && host != null && host in localTestHosts) {
      require(
          uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
      ) { "Only HTTP(S) $label URLs are allowed (got ${uri.scheme})" }
      return uri
    }
    // A missing scheme fails here, since equals on a null scheme is false.
    require(uri.scheme.equals("https", true)) {
      "Only HTTPS $label URLs are allowed (got ${uri.scheme})"
    }
    require(!host.isNullOrBlank()) { "$label URL has no host" }
    // Both sides are lowercased, so "VENDOR.example" matches.
    require(host in allowedManifestHosts.map { it.lowercase() }) {
      "${label.replaceFirstChar { it.uppercase() }} host not allowed: $host"
    }
    return uri
  }
}
