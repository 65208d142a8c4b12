package norvonix.common.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

/**
 * App resources on the classpath under `composeResources/norvonix.common.generated.resources/`
 * (in the build, 001_com/src/main/resources). Images are [Res.drawable] properties from
 * Drawable0_commonMainKt.kt; other files are read by path through [readBytes].
 */
internal object Res {
    /** Reads a resource file by its path inside the resource folder, e.g. "files/release-notes.json". */
    @OptIn(InternalResourceApi::class)
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/norvonix.common.generated.resources/$path")

    object drawable
}
