/*
 * Wraps UpdateManifestValidator.validateManifestUrl as a (String) -> URI function object.
 */
package com.garvimex.update

import java.net.URI

internal class ValidateManifestUrlFunction(private val receiver: UpdateManifestValidator) :
    (String) -> URI {
    override fun invoke(
        url: String
    ): URI = with(receiver) { validateManifestUrl(url) }
}
