/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5 padding; decrypting needs the same key and
 * IV that encrypted the data.
 */
package com.eldaro.moondrops

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
    val aKey = SecretKeySpec(key, "AES")
    val aIv = IvParameterSpec(iv)
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    cipher.init(Cipher.ENCRYPT_MODE, aKey, aIv)

    // Padding rounds the output up to whole 16-byte blocks: 20 bytes in gives 32 out, and 16 bytes
    // in also gives 32.
    return cipher.doFinal(data)
}

fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    val aIv = IvParameterSpec(iv)
    val aKey = SecretKeySpec(key, "AES")

    cipher.init(Cipher.DECRYPT_MODE, aKey, aIv)

    return cipher.doFinal(data)
}
