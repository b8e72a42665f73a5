/*
 * Verifies purchase signatures. verifyPurchase rejects empty input, then decodes the base64 X.509
 * RSA key and checks the base64 signature over the data bytes with SHA1withRSA. Any exception from
 * decoding or verifying is logged and turned into false, so callers only ever see a Boolean.
 */
package com.eldaro.moondrops

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by Google Play with the app's licence key.
 */
object Security {
    private const val TAG = "Security"

    const val BASE_64_ENCODED_PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER"

    /**
     * False when any part is empty, the key does not decode or the signature does not match.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        return try {
            verify(generatePublicKey(base64PublicKey), signedData, signature)
        } catch (e: Exception) {
            Log.w(TAG, "Purchase verification failed: $e")
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
        signatureAlgorithm.initVerify(publicKey)
        // toByteArray encodes as UTF-8, so signedData must be exactly the signed string, byte for
        // byte.
        signatureAlgorithm.update(signedData.toByteArray())
        return signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT))
    }
}
