/*
 * Keeps one running instance per user. The first launch holds an exclusive lock on a file in a
 * per-OS data folder. It also listens on a loopback port and writes that port number to a sibling
 * file. A later launch whose acquire returns false can call tryActivateExisting, which sends one
 * byte to that port. The first instance then runs onActivateRequest on its listener thread. The
 * lock, channel, file and server socket stay in fields until release, which the shutdown hook also
 * calls.
 */
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import kotlin.concurrent.thread

object SingleAppInstance {
    private const val APP_FOLDER = "EClerk 2.0"
    private const val LOCK_NAME = "instance.lock"
    private const val PORT_NAME = "instance.port"
    private const val ACTIVATE_BYTE: Int = 1

    /**
     * Volatile because the listener thread reads it while the host may set it from another thread.
     */
    @Volatile
    var onActivateRequest: (() -> Unit)? = null

    private var lockFileRef: RandomAccessFile? = null
    private var lockChannel: FileChannel? = null
    private var fileLock: FileLock? = null
    private var serverSocket: ServerSocket? = null

    fun acquire(): Boolean {
        val dir = lockDir()
        dir.mkdirs()
        val lockPath = File(dir, LOCK_NAME)
        val raf = RandomAccessFile(lockPath, "rw")
        val ch = raf.channel
        // tryLock returns null when another process holds the lock. Any exception, such as an
        // overlapping lock within this JVM, is also treated as "already held".
        val lock = runCatching { ch.tryLock() }.getOrNull()
        if (lock == null) {
            runCatching { raf.close() }
            return false
        }
        // The file and channel stay open while the lock is held, because closing the channel would
        // drop the lock.
        lockFileRef = raf
        lockChannel = ch
        fileLock = lock
        startActivateServer(dir)
        Runtime.getRuntime().addShutdownHook(Thread {
            release()
        })
        return true
    }

    fun tryActivateExisting(): Boolean {
        val dir = lockDir()
        // A missing port file or non-numeric content means no instance is reachable, so this
        // returns false.
        val portFile = File(dir, PORT_NAME).takeIf { it.isFile } ?: return false
        val port = portFile.readText(Charsets.UTF_8).trim().toIntOrNull() ?: return false
        return runCatching {
            Socket(InetAddress.getByName("127.0.0.1"), port).use { s ->
                s.getOutputStream().write(ACTIVATE_BYTE.toInt())
                s.getOutputStream().flush()
            }
            true
        }.getOrElse { false }
    }

    /**
     * Closes the server first so the listener's accept fails and its loop ends, then frees the
     * lock. Each step is guarded so one failure does not skip the rest.
     */
    fun release() {
        runCatching { serverSocket?.close() }
        serverSocket = null
        runCatching { fileLock?.release() }
        fileLock = null
        runCatching { lockChannel?.close() }
        lockChannel = null
        runCatching { lockFileRef?.close() }
        lockFileRef = null
        runCatching { File(lockDir(), PORT_NAME).delete() }
    }

    // Listens on a loopback port (published in the port file) for activation requests from later launches.
    private fun startActivateServer(dir: File) {
        // Port 0 lets the system choose a free port; the socket binds to loopback only, with a
        // backlog of 8.
        val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        serverSocket = server
        val portFile = File(dir, PORT_NAME)
        portFile.writeText(server.localPort.toString(), Charsets.UTF_8)
        thread(isDaemon = true, name = "eclerk-single-instance") {
            while (!server.isClosed) {
                // accept throws once release closes the server, and the null result breaks the
                // loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use { s ->
                    runCatching { s.getInputStream().read() }
                    runCatching { onActivateRequest?.invoke() }
                }
            }
        }
    }

    private fun lockDir(): File {
        // A blank user.home falls back to the working directory.
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("mac") -> File(home, "Library/Application Support/$APP_FOLDER")
            os.contains("linux") -> File(home, ".local/share/$APP_FOLDER")
            else -> {
                // Systems other than macOS and Linux use LOCALAPPDATA when set, otherwise the home
                // directory.
                val local = System.getenv("LOCALAPPDATA")
                val base = if (!local.isNullOrBlank()) local else home
                File(base, APP_FOLDER)
            }
        }
    }
}
