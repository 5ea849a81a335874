// Stands in for the Plane, the being's cloud server: its TLS identity (a plain self-signed certificate).
package app.being.plane

import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Stands in for the Plane (the being's cloud server): its TLS identity. A plain stand-in: one
 * self-signed certificate for "localhost", made once per JVM so a restarted Plane keeps it, and
 * [trust], which makes this JVM trust it as a phone trusts an installed CA.
 */
object PlaneTls {
    private val keys: KeyPair by lazy {
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
    }

    val certificate: X509Certificate by lazy {
        val name = X500Name("CN=localhost")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 365L * 86_400_000L), name, keys.public,
        )
            .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
                GeneralName(GeneralName.dNSName, "localhost"),
                GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().hostAddress),
            )))
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)))
    }

    /** The server's side: the certificate and its key. */
    internal val server: SSLContext by lazy {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("plane", keys.private, CharArray(0), arrayOf(certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** A client context that trusts the Plane's certificate. */
    val client: SSLContext by lazy {
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("plane", certificate) }
        val tmf = TrustManagerFactory.getInstance("PKIX").apply { init(store) }
        SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    /** Makes the JVM's default TLS (HttpURLConnection, as HttpTransport and Backend.check use it) trust the Plane. */
    fun trust() {
        SSLContext.setDefault(client)
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
    }
}
