package com.garvimex.verification

import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.stubs.StandInServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * The meter-verification check (FgisMeterVerification.check, as the Device screen calls it) against
 * the FGIS stand-in (stubs/fgis-server). The program's URL stays https://fgis.gost.ru/… on port 443:
 * the test routes that host through a local CONNECT tunnel (default ProxySelector) to the stand-in,
 * and trusts the stand-in's certificate (default HttpsURLConnection socket factory); both are
 * restored afterwards. No DNS, no port 443, no JVM options.
 */
class FgisMeterVerificationTest {
    @Test
    fun theDevicesNewestRecordIsFoundAndValid(): Unit = runBlocking {
        val outcome = assertIs<MeterVerificationOutcome.Success>(FgisMeterVerification.check(device(900002, madeIn = 2023)))
        assertEquals(2, outcome.records.size)
        assertEquals("1-2", outcome.primaryRecord?.vriId)
        assertEquals(today.plusDays(335), outcome.validUntil)
        assertTrue(outcome.isValid)
        assertEquals("https://fgis.gost.ru/fundmetrology/cm/results/1-2", outcome.summary.fgisUserLink)
        assertEquals(listOf("fgis.gost.ru:443"), tunnel.targets.distinct())
    }

    @Test
    fun aDeviceMadeBefore2021IsLookedUpUnderTheOldTypeNumberAndNotFound(): Unit = runBlocking {
        // The registry holds SN 900002 only under 80931-21; a 2019 logger is looked up under 61870-15.
        val outcome = assertIs<MeterVerificationOutcome.Success>(FgisMeterVerification.check(device(900002, madeIn = 2019)))
        assertNull(outcome.primaryRecord)
        assertFalse(outcome.isValid)
    }

    /** A T logger as the HID read gives it; the check reads only the serial and date_manufactured. */
    private fun device(serial: Int, madeIn: Int): Device {
        val made = ZonedDateTime.of(madeIn, 6, 15, 12, 0, 0, 0, ZoneId.systemDefault()).toInstant()
        val frame = ByteBuffer.allocate(69).order(ByteOrder.LITTLE_ENDIAN)
        frame.put(0, 69.toByte()).putInt(15, instantToDeviceEpochSeconds(made).toInt())
        return Device.fromEcl(DeviceType.ECLERK_M_T, serial, DeviceConfig(frame.array()), null, 0, 0, byteArrayOf(2, 1, 0, 7))
    }

    /** Forwards CONNECT tunnels to the stand-in on 127.0.0.1 and records the requested host:port. */
    private class Tunnel(private val targetPort: Int) : AutoCloseable {
        private val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        val port: Int get() = server.localPort
        val targets: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { forward(it) } }
                }
            }
        }

        private fun forward(client: Socket) {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
            targets += head.toString().removePrefix("CONNECT ").substringBefore(' ')
            Socket(InetAddress.getLoopbackAddress(), targetPort).use { upstream ->
                client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                val back = thread(isDaemon = true) {
                    runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
                    runCatching { client.shutdownOutput() }
                }
                runCatching { input.copyTo(upstream.getOutputStream()) }
                runCatching { upstream.shutdownOutput() }
                back.join()
            }
        }

        override fun close() = server.close()
    }

    companion object {
        private const val PASS = "eclerk-stub"
        private val today: LocalDate = LocalDate.now(ZoneId.of("Europe/Moscow"))
        private lateinit var fgis: StandInServer
        private lateinit var tunnel: Tunnel
        private var previousSelector: ProxySelector? = null
        private var previousFactory: SSLSocketFactory? = null

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            val dir = Files.createTempDirectory("fgis").toFile()
            val keystore = File(dir, "fgis.p12")
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "fgis",
                "-keyalg", "EC", "-validity", "2", "-dname", "CN=fgis.gost.ru", "-ext", "SAN=dns:fgis.gost.ru",
                "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASS, "-keypass", PASS,
            ).redirectErrorStream(true).start()
            val keytoolOutput = keytool.inputStream.bufferedReader().readText()
            check(keytool.waitFor() == 0) { "keytool failed: $keytoolOutput" }

            // Dates relative to today, in both formats the registry uses; the older record comes first.
            val iso = DateTimeFormatter.ISO_LOCAL_DATE
            val ru = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            val records = File(dir, "records.json")
            records.writeText(
                """[
                  {"vri_id": "1-1", "mi.number": "900002", "mi.mitnumber": "80931-21",
                   "verification_date": "${today.minusDays(400).format(iso)}", "valid_date": "${today.minusDays(36).format(iso)}",
                   "result_docnum": "С-СТ/1"},
                  {"vri_id": "1-2", "mi.number": "900002", "mi.mitnumber": "80931-21",
                   "verification_date": "${today.minusDays(30).format(ru)}", "valid_date": "${today.plusDays(335).format(ru)} г.",
                   "result_docnum": "С-СТ/2", "additional_info": "СИ пригодно: да"}
                ]""",
            )
            fgis = StandInServer(
                "fgis-server/FgisServer.java",
                "--keystore", keystore.path, "--storepass", PASS, "--records", records.path,
            )
            tunnel = Tunnel(fgis.port)

            previousSelector = ProxySelector.getDefault()
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI): List<Proxy> =
                    if (uri.host.equals("fgis.gost.ru", ignoreCase = true)) {
                        listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), tunnel.port)))
                    } else {
                        previousSelector?.select(uri) ?: listOf(Proxy.NO_PROXY)
                    }

                override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) = Unit
            })

            val serverStore = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS.toCharArray()) } }
            val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("fgis", serverStore.getCertificate("fgis"))
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            HttpsURLConnection.setDefaultSSLSocketFactory(
                SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory,
            )
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            previousFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
            ProxySelector.setDefault(previousSelector)
            if (::tunnel.isInitialized) tunnel.close()
            if (::fgis.isInitialized) fgis.close()
        }
    }
}
