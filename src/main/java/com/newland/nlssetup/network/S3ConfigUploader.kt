/*
 * Uploads a configuration file to an HTTP storage endpoint with a signed PUT, using a device
 * serial number as the object path. uploadConfigWithRetry builds the target URL with
 * buildUrlForSerial, then calls executeSingleUpload in a loop with doubling delays until it
 * succeeds, gets a 4xx other than 408, or runs out of attempts. A single upload checks the file
 * and reads it once to compute MD5 and SHA-256. It passes the SHA-256 to the signer to get
 * headers, then reads the file a second time to stream the body. Exceptions inside a single upload
 * become a failed UploadResult instead of propagating.
 */
package com.newland.nlssetup.network

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.delay

/**
 * The endpoint comes from the nlssetup.s3.endpoint system property when set, otherwise
 * DEFAULT_BASE_ENDPOINT; the signer can be injected so the header signing can be swapped.
 */
class S3ConfigUploader(
    private val baseEndpoint: String = System.getProperty("nlssetup.s3.endpoint") ?: DEFAULT_BASE_ENDPOINT,
    private val signer: AwsSigV4Signer = AwsSigV4Signer()
) {
    companion object {
        private const val TAG = "S3ConfigUploader"
        const val DEFAULT_BASE_ENDPOINT = "https://s3.config-host.example/setup/"
        /**
         * Timeouts are in milliseconds, as HttpURLConnection expects.
         */
        const val CONNECT_TIMEOUT_MS = 15000
        const val READ_TIMEOUT_MS = 30000

        /**
         * httpStatusCode is -1 when no HTTP response was received. Checksums are null when the
         * failure happened before hashing, and bytesUploaded stays 0 on every failed result.
         */
        data class UploadResult(
            val isSuccess: Boolean,
            val httpStatusCode: Int,
            val sourceFile: File?,
            val eTag: String?,
            val sha256Checksum: String?,
            val md5Checksum: String?,
            val bytesUploaded: Long,
            val errorMessage: String? = null
        )
    }

    /**
     * Constructs the destination URL for a given serial number.
     */
    fun buildUrlForSerial(serialNumber: String): String {
        val cleanedSerial = serialNumber.trim()
        val endpoint = if (baseEndpoint.endsWith("/")) baseEndpoint else "$baseEndpoint/"
        return "$endpoint$cleanedSerial"
    }

    /**
     * Suspendable function that runs up to [maxAttempts] times with exponential backoff,
     * stopping early on HTTP client errors other than 408.
     */
    suspend fun uploadConfigWithRetry(
        serialNumber: String,
        sourceFile: File,
        maxAttempts: Int = 3,
        initialDelayMs: Long = 2000
    ): UploadResult {
        val targetUrl = buildUrlForSerial(serialNumber)
        Log.i(TAG, "Starting config upload for SN $serialNumber to $targetUrl (${sourceFile.length()} bytes)")

        var lastResult: UploadResult? = null
        // With the defaults of 3 attempts and 2000 ms, the waits are 2000 ms after attempt 1 and
        // 4000 ms after attempt 2, with no wait after the last attempt.
        var currentDelay = initialDelayMs

        for (attempt in 1..maxAttempts) {
            Log.d(TAG, "Upload attempt $attempt of $maxAttempts")
            val result = executeSingleUpload(targetUrl, sourceFile)
            lastResult = result

            if (result.isSuccess) {
                Log.i(TAG, "Upload succeeded on attempt $attempt (${result.bytesUploaded} bytes, ETag: ${result.eTag})")
                return result
            }

            // Don't retry on terminal client errors (4xx) except 408 (Request Timeout)
            if (result.httpStatusCode in 400..499 && result.httpStatusCode != 408) {
                Log.w(TAG, "Terminal HTTP client error: ${result.httpStatusCode}. Aborting upload retries.")
                return result
            }

            if (attempt < maxAttempts) {
                Log.w(TAG, "Upload attempt $attempt failed (${result.errorMessage}). Retrying in ${currentDelay}ms...")
                delay(currentDelay)
                currentDelay *= 2
            }
        }

        // Reached with a null lastResult only when maxAttempts is below 1, because any pass
        // through the loop sets lastResult.
        return lastResult ?: UploadResult(
            isSuccess = false,
            httpStatusCode = -1,
            sourceFile = sourceFile,
            eTag = null,
            sha256Checksum = null,
            md5Checksum = null,
            bytesUploaded = 0L,
            errorMessage = "All $maxAttempts upload attempts failed"
        )
    }

    /**
     * Executes a single HTTPS PUT request, streaming the file as the request body.
     */
    fun executeSingleUpload(urlString: String, sourceFile: File): UploadResult {
        // These checks run before any connection is opened, so the finally block finds connection
        // still null and has nothing to disconnect.
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            return UploadResult(
                isSuccess = false,
                httpStatusCode = -1,
                sourceFile = sourceFile,
                eTag = null,
                sha256Checksum = null,
                md5Checksum = null,
                bytesUploaded = 0L,
                errorMessage = "Source configuration file does not exist or cannot be read: ${sourceFile.absolutePath}"
            )
        }

        if (sourceFile.length() == 0L) {
            return UploadResult(
                isSuccess = false,
                httpStatusCode = -1,
                sourceFile = sourceFile,
                eTag = null,
                sha256Checksum = null,
                md5Checksum = null,
                bytesUploaded = 0L,
                errorMessage = "Source configuration file is empty (0 bytes): ${sourceFile.absolutePath}"
            )
        }

        var connection: HttpURLConnection? = null
        try {
            // 1. Calculate SHA-256 and MD5 checksums while streaming the file (8 KB buffer)
            val md5Digest = MessageDigest.getInstance("MD5")
            val sha256Digest = MessageDigest.getInstance("SHA-256")
            // This first read only feeds both digests; the body is streamed by a second, separate
            // read of the file further down.
            sourceFile.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    md5Digest.update(buffer, 0, bytesRead)
                    sha256Digest.update(buffer, 0, bytesRead)
                }
            }
            val md5Checksum = md5Digest.digest().toHex()
            val sha256Checksum = sha256Digest.digest().toHex()

            // 2. Sign headers using AWS SigV4 for S3 storage authorization
            val url = URL(urlString)
            val additionalHeaders = mapOf("content-type" to "application/xml")

            // The hex SHA-256 of the body goes to the signer as the payload hash, so it must
            // describe exactly the bytes written below.
            val signedHeaders = signer.signHeaders(url, "PUT", sha256Checksum, additionalHeaders)

            // 3. Initialize connection
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "PUT"
                doOutput = true
                // The fixed-length streaming mode set next declares the file length as
                // Content-Length, so the body is sent without buffering and exactly that many
                // bytes must be written.
                instanceFollowRedirects = true

                // Streaming optimizations
                setFixedLengthStreamingMode(sourceFile.length())
                setRequestProperty("User-Agent", "NLSSetup-Provisioning/1.0 (Android)")
                setRequestProperty("Content-Type", "application/xml")

                // Attach SigV4 headers
                for ((key, value) in signedHeaders) {
                    // setRequestProperty replaces any earlier value, so a signed header with the
                    // same name as one set above takes precedence.
                    setRequestProperty(key, value)
                }
            }

            // 4. Stream file content to the connection
            connection.outputStream.use { os ->
                sourceFile.inputStream().use { fis ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        os.write(buffer, 0, bytesRead)
                    }
                    os.flush()
                }
            }

            // 5. Examine HTTP status response
            val httpStatusCode = connection.responseCode
            // Reading responseCode completes the request; only 2xx counts as success, so 3xx codes
            // that are not followed end up in the error branch.
            if (httpStatusCode in 200..299) {
                // Close the response body stream
                try {
                    // Closing the response body releases the connection; a failure here must not
                    // turn a completed upload into a failure.
                    connection.inputStream?.close()
                } catch (e: Exception) {
                    // Ignore stream close errors
                }

                // Extract ETag header
                var eTag = connection.getHeaderField("ETag")
                if (eTag != null) {
                    // Strip the quotes S3 puts around the ETag
                    eTag = eTag.trim().removePrefix("\"").removeSuffix("\"")
                    // S3 ETag for non-multipart uploads is the MD5 digest of the object
                    if (!eTag.equals(md5Checksum, ignoreCase = true) && !eTag.contains("-") && eTag.isNotBlank()) {
                        // A mismatch is only logged and the upload still counts as successful.
                        // ETags containing "-" or blank values are never compared.
                        Log.w(TAG, "Server ETag ($eTag) did not match local MD5 ($md5Checksum)")
                    }
                }

                // When the server sends no ETag, the local MD5 hex is reported as the ETag.
                return UploadResult(
                    isSuccess = true,
                    httpStatusCode = httpStatusCode,
                    sourceFile = sourceFile,
                    eTag = eTag ?: md5Checksum,
                    sha256Checksum = sha256Checksum,
                    md5Checksum = md5Checksum,
                    bytesUploaded = sourceFile.length()
                )
            } else {
                // Read the error stream to get S3 error message body
                var errorBody: String? = null
                try {
                    val errorStream = connection.errorStream
                    if (errorStream != null) {
                        // If the error stream is absent or unreadable, errorBody stays null and
                        // the message reads, for example, "Server returned HTTP 503: null".
                        errorBody = BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
                    }
                } catch (e: Exception) {
                    // Error body stays unknown
                }

                return UploadResult(
                    isSuccess = false,
                    httpStatusCode = httpStatusCode,
                    sourceFile = sourceFile,
                    eTag = null,
                    sha256Checksum = sha256Checksum,
                    md5Checksum = md5Checksum,
                    bytesUploaded = 0L,
                    errorMessage = "Server returned HTTP $httpStatusCode: $errorBody"
                )
            }
        } catch (e: Exception) {
            // This catches failures from hashing, URL parsing, signing, writing and reading the
            // response, and reports all of them with code -1, which the retry loop treats as
            // retryable.
            return UploadResult(
                isSuccess = false,
                httpStatusCode = -1,
                sourceFile = sourceFile,
                eTag = null,
                sha256Checksum = null,
                md5Checksum = null,
                bytesUploaded = 0L,
                errorMessage = "Network exception during upload: ${e.message}"
            )
        } finally {
            // This runs on every return path in the try, including the success and error-body
            // branches.
            connection?.disconnect()
        }
    }

    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            // Each byte becomes exactly two lowercase hex digits, and negative bytes are formatted
            // unsigned: 10 gives "0a" and -1 gives "ff". A 16-byte MD5 therefore yields 32
            // characters.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
