/*
 * Per-account token encryption. encryptToken draws a fresh 12-byte IV and encrypts the UTF-8 text
 * with AES-GCM and a 128-bit tag. decryptToken splits the Base64 data back into IV and cipher
 * text, and any failure gives null. Both go through getKey, which reads the account's AES key from
 * DataStorage or creates and stores a 256-bit one. Key creation is serialised by a lock shared by
 * every instance.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.util.Base64;

import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts tokens with AES/GCM under a key of one directed id. The key is made on first use and
 * kept in the storage as a token of that directed id. An encrypted token is the Base64 of the
 * random IV followed by the cipher text.
 */
public class AccountTokenEncryptor {

    private static final String TAG = AccountTokenEncryptor.class.getName();

    private static final String KEY_TOKEN_NAME = "com.amazon.identity.auth.device.framework.token_encryption_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * One lock for all instances and accounts, because each instance reads the shared storage on
     * its own; without it, two encryptors could each create and store a key, and tokens encrypted
     * under the first key would no longer decrypt.
     */
    private static final Object KEY_LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DataStorage mDataStorage;
    private final String mDirectedId;

    public AccountTokenEncryptor(final Context context, final String directedId) {
        mDataStorage = DataStorageFactoryImpl.getInstance(context).getDataStorage();
        mDirectedId = directedId;
    }

    public String encryptToken(final String token) {
        if (token == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_BYTES];
            // GCM must not reuse an IV under the same key, so every call draws a fresh random one.
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] cipherText = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // copyOf extends the IV with zeros to the full length, and the cipher text then fills
            // the rest; for example, a 5-byte token gives 5 + 16 tag = 21 bytes of cipher text and
            // 33 bytes in all.
            final byte[] result = Arrays.copyOf(iv, IV_BYTES + cipherText.length);
            System.arraycopy(cipherText, 0, result, IV_BYTES, cipherText.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (final GeneralSecurityException e) {
            // Encryption failures are unchecked, unlike decryption, which reports failure as null.
            throw new IllegalStateException("Could not encrypt the token", e);
        }
    }

    /**
     * Gives null for a token that this key did not encrypt.
     */
    public String decryptToken(final String encryptedToken) {
        if (encryptedToken == null) {
            return null;
        }
        try {
            final byte[] data = Base64.decode(encryptedToken, Base64.NO_WRAP);
            // Data of 12 bytes or fewer has no room after the IV, so it is rejected before the
            // cipher runs.
            if (data.length <= IV_BYTES) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            MAPLog.e(TAG, "The token is not Base64", e);
            return null;
        } catch (final GeneralSecurityException e) {
            MAPLog.e(TAG, "Could not decrypt the token", e);
            return null;
        }
    }

    private SecretKey getKey() throws GeneralSecurityException {
        synchronized (KEY_LOCK) {
            final String storedKey = mDataStorage.getToken(mDirectedId, KEY_TOKEN_NAME);
            if (storedKey != null) {
                // The stored text is the Base64 of the raw key bytes, in the same NO_WRAP form
                // that is written below.
                return new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
            }
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, RANDOM);
            final SecretKey key = generator.generateKey();
            mDataStorage.setToken(mDirectedId, KEY_TOKEN_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
            return key;
        }
    }
}
