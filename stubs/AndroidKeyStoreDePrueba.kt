/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider (stubs/, for the tests and the start),
 * which Robolectric lacks and which TokenManager's MasterKey and EncryptedSharedPreferences need.
 * A plain in-memory provider: a KeyStoreSpi over a map of secret keys and an AES KeyGenerator that
 * reads the alias and size of the KeyGenParameterSpec it is given. Nothing is hardware-backed and
 * the keys last as long as the process.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreDePrueba {
    private val claves = ConcurrentHashMap<String, Key>()

    /** Instala el proveedor; no hace nada si ya está, y reemplaza el de otro cargador de clases. */
    fun instalar() {
        val actual = Security.getProvider("AndroidKeyStore")
        if (actual is Proveedor) return
        if (actual != null) Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Proveedor())
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore en memoria, para pruebas") {
        init {
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyGenerator.AES", GeneradorAes::class.java.name)
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            claves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            claves.remove(alias)
        }
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(claves.keys.toList())
        override fun engineSize() = claves.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (claves.containsKey(alias)) Date() else null
    }

    class GeneradorAes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { clave -> alias?.let { claves[it] = clave } }
    }
}
