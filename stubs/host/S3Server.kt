package host

import com.newland.nlssetup.network.AwsSigV4Signer
import java.net.URI
import java.nio.file.Files
import java.util.Properties
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStore
import org.jclouds.blobstore.BlobStoreContext

/**
 * The S3 server on this machine for the start and the tests: the real S3Proxy, with a filesystem
 * store in a temporary folder, AWS V4 authorization with the signer's default keys and the bucket
 * `setup`. It points the app's S3 endpoint setting (system property nlssetup.s3.endpoint) at
 * itself while it runs.
 */
class S3Server : AutoCloseable {
    companion object {
        const val BUCKET = "setup"
        const val ENDPOINT_PROPERTY = "nlssetup.s3.endpoint"
    }

    private val folder = Files.createTempDirectory("s3proxy").toFile()
    private val blobStore: BlobStore = ContextBuilder.newBuilder("filesystem")
        .overrides(Properties().apply { setProperty("jclouds.filesystem.basedir", folder.path) })
        .buildView(BlobStoreContext::class.java)
        .blobStore
    private val proxy = S3Proxy.builder()
        .blobStore(blobStore)
        .endpoint(URI.create("http://127.0.0.1:0"))
        .awsAuthentication(
            AuthenticationType.AWS_V4,
            AwsSigV4Signer.DEFAULT_ACCESS_KEY_ID,
            AwsSigV4Signer.DEFAULT_SECRET_ACCESS_KEY
        )
        .build()

    init {
        blobStore.createContainerInLocation(null, BUCKET)
        proxy.start()
        while (proxy.state != "STARTED") Thread.sleep(10)
        System.setProperty(ENDPOINT_PROPERTY, "http://127.0.0.1:${proxy.port}/$BUCKET/")
    }

    fun put(key: String, content: ByteArray) {
        blobStore.putBlob(BUCKET, blobStore.blobBuilder(key).payload(content).build())
    }

    fun get(key: String): ByteArray? =
        blobStore.getBlob(BUCKET, key)?.payload?.openStream()?.use { it.readBytes() }

    override fun close() {
        proxy.stop()
        System.clearProperty(ENDPOINT_PROPERTY)
        folder.deleteRecursively()
    }
}
