/*
 * Registers a security provider named AndroidKeyStore, then gives Robolectric's media player
 * shadow fixed media info, all before the app's own onCreate runs. The provider's AES KeyGenerator
 * and its KeyStore share the companion's keys map: generateKey stores each new key under the alias
 * of the KeyGenParameterSpec given to init, and the key store answers getKey for that alias from
 * the same map. A generator must be initialised with that spec before generateKey, or the spec is
 * still null and generateKey throws. The map lives in the companion object, so keys outlast one
 * test application and only deleteEntry removes one.
 */
package com.eldaro.moondrops

import android.net.Uri
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import android.security.keystore.KeyGenParameterSpec

/**
 * The host's part that Robolectric lacks, in place before App.onCreate (Robolectric uses TestApp
 * for App): the device's "AndroidKeyStore" (for EncryptedSharedPreferences) and the media info
 * of the onboarding videos.
 */
class TestApp : App() {
    override fun onCreate() {
        // The provider list belongs to the whole JVM, while a new TestApp can be created for each
        // test; the check skips the add when an earlier application already registered the
        // provider.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(AndroidKeyStore())
        }
        // Each video's android.resource URI, built from the package name and the raw resource id,
        // becomes the DataSource key under which the shadow looks up media info; a player given
        // any other URI for these videos finds no info under it.
        for (video in arrayOf(R.raw.coinpairs2, R.raw.indicators2, R.raw.filters2, R.raw.timeframes2)) {
            val source = DataSource.toDataSource(this, Uri.parse("android.resource://$packageName/$video"))
            // Each video is 1000 ms long and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        // A device ignores start() on a player that has no data source yet; Robolectric's player
        // needs media info for it.
        val none = DataSource.toDataSource("none")
        ShadowMediaPlayer.addMediaInfo(none, ShadowMediaPlayer.MediaInfo(0, 0))
        // The create listener runs for every MediaPlayer made after this line and gives it the
        // zero-length none source; it is set before super.onCreate so that players the app makes
        // while starting get it too.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.doSetDataSource(none) }
        super.onCreate()
    }

    /**
     * The service entries map algorithm names to class names, which the JCA instantiates by
     * reflection, so both classes need public no-argument constructors.
     */
    class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "device keystore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", KeyStoreMap::class.java.name)
            put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        }
    }

    class KeyStoreMap : KeyStoreSpi() {
        /**
         * Keys live only in the companion map and passwords are ignored; no certificates are ever
         * held, so the certificate lookups give null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * A fresh Date is made on each call, not the time the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        /**
         * Only secret keys can be stored; any other Key type fails the cast with
         * ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Store and load do nothing, so KeyStore.load(null) only marks the store ready; nothing is
         * read from or written to a stream.
         */
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        /**
         * Only a KeyGenParameterSpec is accepted; another spec type, or null, fails the cast.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        /**
         * Init without a spec leaves spec unchanged, so if it was never set, generateKey throws a
         * NullPointerException at the !! below.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            // The key size comes from the spec in bits: a 256-bit spec gives 256 / 8 = 32 random
            // bytes.
            val bytes = ByteArray(spec!!.keySize / 8).also { SecureRandom().nextBytes(it) }
            // The key is stored under the spec's alias before it is returned, replacing any key
            // already there, so a later KeyStore.getKey for that alias finds it.
            return SecretKeySpec(bytes, "AES").also { keys[spec!!.keystoreAlias] = it }
        }
    }

    companion object {
        val keys = HashMap<String, SecretKey>()
    }
}
