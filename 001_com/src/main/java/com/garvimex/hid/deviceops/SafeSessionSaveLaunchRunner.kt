package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SafeSessionSaveLaunchRunner {
    /**
     * Returns at once. A locked save flow or a missing device is reported as a failure on Main;
     * otherwise the save runs off Main and [onFinished] is called on Main when it ends.
     */
    fun launch(
        scope: CoroutineScope,
        env: SafeSessionSaveLaunchEnvironment,
        onFinished: ((Boolean, String?) -> Unit)?,
    ) {
        if (env.isSaveFlowLocked()) {
            scope.launch(Dispatchers.Main) {
                safeSessionSaveNotifyFailure(onFinished, I18n.deviceString(TrKey.OPS_OPERATION_BUSY))
            }
            return
        }
        if (env.device() == null) {
            scope.launch(Dispatchers.Main) {
                safeSessionSaveNotifyFailureOther(onFinished, I18n.deviceString(TrKey.OPS_DEVICE_NOT_CONNECTED))
            }
            return
        }
        scope.launch(Dispatchers.Default) {
            safeSessionSaveRunJob(env, onFinished)
        }
    }
}
