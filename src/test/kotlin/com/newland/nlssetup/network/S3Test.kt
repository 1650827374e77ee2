/*
 * Tests S3ConfigUploader and S3ConfigDownloader against local servers. Some tests open an S3Server
 * in a use block and call the clients with default arguments. The others start a JDK HttpServer
 * through serve, which replays a scripted list of responses and counts requests, and give its URL
 * to a client built with signer null. With initialDelayMs at 30 seconds, a short elapsed time
 * shows that 403 and 404 end without a retry wait. The requests count shows that a 503 is retried
 * once and that an empty or missing file is never sent.
 */
package com.newland.nlssetup.network

import com.newland.nlssetup.md5Hex
import com.sun.net.httpserver.HttpServer
import host.S3Server
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class S3Test {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Object key for every test; the upload test reads it back with s3.get(serial).
     */
    private val serial = "SN-TEST-1"
    private var server: HttpServer? = null
    /**
     * JUnit creates a new instance for each test, so the count starts at 0 in every test.
     */
    private var requests = 0

    @After
    fun stop() {
        // Null when the test used only S3Server; stop(0) closes at once without waiting for open
        // exchanges.
        server?.stop(0)
    }

    /** A local server that answers each request with the next (status, headers, body). */
    private fun serve(vararg answers: Triple<Int, Map<String, String>, ByteArray>): String {
        // Port 0 lets the system pick a free port, and the URL below reads the port back. The n-th
        // request, counted from 0, gets answers[min(n, size - 1)], so the last answer repeats:
        // with two answers, requests 0, 1 and 2 get answers 0, 1 and 1.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (status, headers, body) = answers[minOf(requests++, answers.size - 1)]
                headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
                // Headers are added before this call because it sends them. For an empty body the
                // length 0 makes the JDK server use chunked encoding, and closing the stream ends
                // the response.
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // Base endpoint ending in /setup/, passed as the clients' first constructor argument.
        return "http://127.0.0.1:${server!!.address.port}/setup/"
    }

    private fun file(content: String) = folder.newFile().apply { writeText(content) }

    @Test
    fun uploadPutsTheFileUnderTheSerial() = S3Server().use { s3 ->
        val source = file("{\"device_setting\":\"upload\"}")
        val result = runBlocking { S3ConfigUploader().uploadConfigWithRetry(serial, source) }
        assertTrue(result.errorMessage, result.isSuccess)
        // For this single-part upload, the ETag matches the MD5 hex of the file's bytes.
        assertEquals(md5Hex(source.readBytes()), result.eTag)
        assertArrayEquals(source.readBytes(), s3.get(serial))
    }

    @Test
    fun aSignerWithAnotherSecretIsRefusedWithoutRetries() = S3Server().use { s3 ->
        s3.put(serial, "x".toByteArray())
        // Only the secret differs from the default signer, so the signature does not match and the
        // server answers 403.
        val downloader = S3ConfigDownloader(signer = AwsSigV4Signer(secretAccessKey = "ANOTHER_SECRET"))
        val started = System.currentTimeMillis()
        val result = runBlocking { downloader.downloadConfigWithRetry(serial, File(folder.root, "a"), initialDelayMs = 30_000) }
        assertEquals(403, result.httpStatusCode)
        // Had the client waited the 30 second initial delay before a retry, the elapsed time would
        // reach this bound.
        assertTrue(System.currentTimeMillis() - started < 30_000)
    }

    @Test
    fun aSerialWithNoObjectEndsAtOnceWith404() = S3Server().use {
        val started = System.currentTimeMillis()
        // No object was put under the serial, so the first request gets 404, which ends the call
        // without a retry wait.
        val result = runBlocking { S3ConfigDownloader().downloadConfigWithRetry(serial, File(folder.root, "a"), initialDelayMs = 30_000) }
        assertEquals(404, result.httpStatusCode)
        assertFalse(result.isSuccess)
        assertTrue(System.currentTimeMillis() - started < 30_000)
    }

    @Test
    fun a5xxIsRetried() {
        val body = "setup".toByteArray()
        // The first request gets 503 and the second gets 200 with the body; the 1 ms delay keeps
        // the retry fast.
        val endpoint = serve(Triple(503, emptyMap(), ByteArray(0)), Triple(200, emptyMap(), body))
        val target = File(folder.root, "setup.xml")
        val result = runBlocking { S3ConfigDownloader(endpoint, signer = null).downloadConfigWithRetry(serial, target, initialDelayMs = 1) }
        assertTrue(result.isSuccess)
        // Two requests: the 503 attempt and the successful retry.
        assertEquals(2, requests)
        assertArrayEquals(body, target.readBytes())
    }

    @Test
    fun aSinglePartETagThatDiffersFromTheMd5FailsAndKeepsTheDestination() {
        // The ETag is the quoted MD5 of "other" while the body is "setup", so the check fails.
        // maxAttempts 1 stops the test from retrying into the same answer.
        val endpoint = serve(Triple(200, mapOf("ETag" to "\"${md5Hex("other".toByteArray())}\""), "setup".toByteArray()))
        val target = file("previous")
        val result = runBlocking { S3ConfigDownloader(endpoint, signer = null).downloadConfigWithRetry(serial, target, maxAttempts = 1) }
        assertFalse(result.isSuccess)
        assertTrue(result.errorMessage!!.startsWith("ETag mismatch"))
        // The old content stays, and no .tmp file is left next to the destination.
        assertEquals("previous", target.readText())
        assertFalse(File(target.path + ".tmp").exists())
    }

    @Test
    fun anEmptyOrMissingSourceFileIsNotSent() {
        // The scripted 200 would accept an upload, so the zero request count below shows that
        // neither file was sent.
        val uploader = S3ConfigUploader(serve(Triple(200, emptyMap(), ByteArray(0))))
        for (source in listOf(file(""), File(folder.root, "missing.xml"))) {
            val result = runBlocking { uploader.uploadConfigWithRetry(serial, source, maxAttempts = 1) }
            assertFalse(result.isSuccess)
            // -1 marks a failure with no HTTP response.
            assertEquals(-1, result.httpStatusCode)
        }
        assertEquals(0, requests)
    }
}
