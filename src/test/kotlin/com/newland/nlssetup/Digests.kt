/*
 * Hex digests for tests, lowercase, two characters per byte.
 */
package com.newland.nlssetup

import java.security.MessageDigest

/**
 * S3Test compares single-part ETags against this MD5 hex.
 */
fun md5Hex(bytes: ByteArray) = digestHex("MD5", bytes)

fun sha256Hex(bytes: ByteArray) = digestHex("SHA-256", bytes)

private fun digestHex(algorithm: String, bytes: ByteArray) =
    MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
