package com.nlscan.nlsbackuprecovery.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Stand-in for the device's OEM backup/restore service (com.nlscan.nlsbackuprecovery), which is
 * part of the device and not here. It answers the broadcast that RestoreManager sends:
 * cmd=restore keeps the content of the file at `path` as the device's settings; cmd=backup writes
 * the settings it holds to `path`.
 */
class DataReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION = "com.nlscan.action.backuprecovery"
    }

    /** The device's settings: a small document of the stand-in's own until something is restored. */
    var settings: ByteArray = """{"device_setting":"stand-in defaults"}""".toByteArray()
        private set

    override fun onReceive(context: Context, intent: Intent) {
        val path = intent.getStringExtra("path") ?: return
        when (intent.getStringExtra("cmd")) {
            "restore" -> settings = File(path).readBytes()
            "backup" -> File(path).apply { parentFile?.mkdirs() }.writeBytes(settings)
        }
    }
}
