/*
 * Holds an AES key produced by a native routine from a secret string, and uses it to encrypt other
 * keys' encoded bytes and to decrypt byte arrays. The constructor must load the native library
 * before deriving the key. Each operation builds a new Cipher, so calls share nothing but the key.
 */
package ru.valvonex.tools.secure.vault;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.core.utils.SecretSource;
import app.core.utils.natives.NativeLibrary;
import app.core.utils.natives.NativeLibraryLoader;

public class NativeSecretKeyWrapper {
    private final SecretKeySpec secretKey;
    private static final byte[] emptyKey = new byte[0];

    public NativeSecretKeyWrapper(Context context) {
        final String secretString = SecretSource.getSecret();

        // This must come before getRawKey below; a native method can't be called until its library
        // is loaded.
        NativeLibraryLoader.load(context, NativeLibrary.NATIVE_KEYS_LIB);

        byte[] key;
        // With no secret, the native routine still gets a zero-length array rather than null.
        if(secretString != null) {
            key = getRawKey(secretString.getBytes());
        } else {
            key = getRawKey(emptyKey);
        }

        // The array's length must be a valid AES key size (16, 24 or 32 bytes); otherwise cipher
        // init in wrapKey or decrypt throws InvalidKeyException.
        secretKey = new SecretKeySpec(key, "AES");
    }

    private static native byte[] getRawKey(byte[] bytes);

    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // PKCS5 padding always adds between 1 and 16 bytes, so a 16-byte key wraps to 32 bytes.
        return Cipher.getInstance("AES/ECB/PKCS5Padding");
    }

    public byte[] wrapKey(final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher cipher = createCipher();
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(key.getEncoded());
    }


    /**
     * Reverses wrapKey: its output comes back as the original encoded key bytes; a different key
     * or altered input usually ends in BadPaddingException.
     */
    public byte[] decrypt(final byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher cipher = createCipher();
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(bytes);
    }
}
