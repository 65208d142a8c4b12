package com.garvimex.device

import com.garvimex.StoragePaths
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** A logger config saved as a template and loaded back onto another config. */
class LoggerTemplateTest {
    @BeforeTest
    fun freshRoot() = StoragePaths.setTestRootOverride(Files.createTempDirectory("templates").toString())

    @AfterTest
    fun clearRoot() = StoragePaths.setTestRootOverride(null)

    private fun config() = DeviceConfig(ByteArray(69).also { it[0] = 69 })

    @Test
    fun aSavedTemplateLoadsBackWithItsNameAndSettings() {
        val source = config().apply {
            name = "Склад 1, \"холод\""
            periodSeconds = 300
        }
        val file = LoggerTemplate.save(LoggerTemplate.fromConfig(source), "склад")

        val target = config()
        assertNotNull(LoggerTemplate.load(file)).applyTo(target)
        assertEquals(source.name to 300, target.name to target.periodSeconds)
    }
}
