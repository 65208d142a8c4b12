package norvonix.common.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Ресурсы приложения в classpath под `composeResources/norvonix.common.generated.resources/`
 * (в сборке — 001_com/src/main/resources). Картинки — свойства [Res.drawable] из
 * Drawable0_commonMainKt.kt; прочие файлы читаются по пути через [readBytes].
 */
internal object Res {
    /** Читает файл ресурсов по пути внутри каталога ресурсов, например "files/release-notes.json". */
    @OptIn(InternalResourceApi::class)
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/norvonix.common.generated.resources/$path")

    object drawable
}
