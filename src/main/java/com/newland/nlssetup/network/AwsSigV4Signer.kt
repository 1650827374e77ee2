package com.newland.nlssetup.network

import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs S3 requests with AWS Signature Version 4 (AWS4-HMAC-SHA256) in request headers.
 *
 * The defaults are placeholders, in the credential scope that S3ConfigDownloader.LEGACY_TEST_QUERY
 * shows; a deployment passes its own keys.
 */
class AwsSigV4Signer(
    private val accessKeyId: String = DEFAULT_ACCESS_KEY_ID,
    private val secretAccessKey: String = DEFAULT_SECRET_ACCESS_KEY,
    private val region: String = DEFAULT_REGION,
    private val service: String = DEFAULT_SERVICE
) {
    companion object {
        const val DEFAULT_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID"
        const val DEFAULT_SECRET_ACCESS_KEY = "YOUR_SECRET_ACCESS_KEY"
        const val DEFAULT_REGION = "us-east-1"
        const val DEFAULT_SERVICE = "s3"
        private const val ALGORITHM = "AWS4-HMAC-SHA256"
    }

    /**
     * Returns the headers to set on the request: host, x-amz-date, x-amz-content-sha256, the
     * additional headers, all of them signed, and Authorization.
     */
    fun signHeaders(
        url: URL,
        method: String,
        payloadSha256Hex: String,
        additionalHeaders: Map<String, String> = emptyMap()
    ): Map<String, String> {
        val amzDate = utcFormat("yyyyMMdd'T'HHmmss'Z'").format(Date())
        val dateStamp = amzDate.substring(0, 8)
        // The port is part of the Host header only when it is not the scheme's default.
        val host = if (url.port == -1 || url.port == url.defaultPort) url.host else "${url.host}:${url.port}"

        val headers = linkedMapOf(
            "host" to host,
            "x-amz-date" to amzDate,
            "x-amz-content-sha256" to payloadSha256Hex
        )
        additionalHeaders.forEach { (name, value) -> headers[name.lowercase(Locale.ROOT)] = value }

        val sortedNames = headers.keys.sorted()
        val signedHeaders = sortedNames.joinToString(";")
        val canonicalHeaders = sortedNames.joinToString("") { "$it:${headers.getValue(it).trim()}\n" }
        val canonicalRequest = listOf(
            method.uppercase(Locale.ROOT),
            url.path.ifEmpty { "/" },
            canonicalQuery(url.query),
            canonicalHeaders,
            signedHeaders,
            payloadSha256Hex
        ).joinToString("\n")

        val scope = "$dateStamp/$region/$service/aws4_request"
        val stringToSign = listOf(ALGORITHM, amzDate, scope, sha256Hex(canonicalRequest)).joinToString("\n")

        var signingKey = hmac("AWS4$secretAccessKey".toByteArray(), dateStamp)
        for (part in listOf(region, service, "aws4_request")) {
            signingKey = hmac(signingKey, part)
        }
        val signature = hmac(signingKey, stringToSign).toHex()

        headers["Authorization"] =
            "$ALGORITHM Credential=$accessKeyId/$scope, SignedHeaders=$signedHeaders, Signature=$signature"
        return headers
    }

    /** Query parameters sorted by name, each as name=value (value empty when absent). */
    private fun canonicalQuery(query: String?): String {
        if (query.isNullOrEmpty()) return ""
        return query.split("&")
            .filter { it.isNotEmpty() }
            .map { if (it.contains("=")) it else "$it=" }
            .sortedWith(compareBy({ it.substringBefore("=") }, { it.substringAfter("=") }))
            .joinToString("&")
    }

    private fun utcFormat(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun hmac(key: ByteArray, data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data.toByteArray())
    }

    private fun sha256Hex(data: String): String =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
