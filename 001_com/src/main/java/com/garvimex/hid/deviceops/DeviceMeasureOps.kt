package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

/**
 * Серийный цикл: тактирование - ожидание - чтение последнего измерения - разбор записи.
 */
object DeviceMeasureOps {

    /**
     * Один полный серийный цикл:
     * - однократное измерение,
     * - ожидание 500 мс,
     * - чтение последнего измерения,
     * - [LastMeasure.makeWith].
     */
    suspend fun oneMeasureAndReadLast(env: DeviceMeasureEnvironment): LastMeasure? {
        // Without a current device, null is returned before any command is sent.
        val dev = env.currentDevice() ?: return null
        return try {
            env.performLetMeasureOnce()
            // A fixed 500 ms pause separates the single-measure command from reading the last
            // measure.
            delay(500L)
            // Parsing uses the device captured before the trigger, even if the current device
            // changes during the pause.
            LastMeasure.makeWith(dev, env.performGetMeasureLast())
        } catch (t: Throwable) {
            AppLogger.warn("Measure", "oneMeasureAndReadLastMeasure error", t)
            null
        }
    }

    /**
     * То же тактирование, что [oneMeasureAndReadLast], но сырые U16-каналы через
     * [LastMeasure.readRawU16Channels].
     */
    suspend fun oneMeasureAndReadLastRawU16(env: DeviceMeasureEnvironment): Pair<Long, IntArray>? {
        val dev = env.currentDevice() ?: return null
        return try {
            env.performLetMeasureOnce()
            delay(500L)
            LastMeasure.readRawU16Channels(dev, env.performGetMeasureLast())
        } catch (t: Throwable) {
            AppLogger.warn("Measure", "oneMeasureAndReadLastRawU16Channels error", t)
            null
        }
    }
}
