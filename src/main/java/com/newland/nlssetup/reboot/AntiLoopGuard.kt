package com.newland.nlssetup.reboot

class AntiLoopGuard(
    private val storedHashProvider: () -> String?,
    private val storedEtagProvider: () -> String?
) {
    // Skips when nothing identifies the new config, or when a present hash or ETag matches the stored one.
    fun shouldApplyAndReboot(newHash: String?, newEtag: String?): Boolean {
        if (newHash.isNullOrBlank() && newEtag.isNullOrBlank()) return false
        val storedHash = storedHashProvider()
        val storedEtag = storedEtagProvider()
        // A match on either the hash or the ETag is enough to skip. A stored null never equals a
        // non-blank new value, so a missing record always applies.
        if (!newHash.isNullOrBlank() && newHash.equals(storedHash, ignoreCase = true)) return false
        if (!newEtag.isNullOrBlank() && newEtag.equals(storedEtag, ignoreCase = true)) return false
        return true
    }
}
