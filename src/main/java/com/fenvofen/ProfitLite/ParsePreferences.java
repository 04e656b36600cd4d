/*
 * Reads legacy SharedPreferences whose names may be plain or SHA-256/Base64 hashed and whose
 * values may be AES-GCM blobs, and returns them under new key names. parsePrefs drives this. Each
 * value goes through decryptRecommended, which unpacks the blob with unmarshalling and decrypts it
 * with a key derived by hashing a fixed string, and falls back to the raw text.
 * decryptOrderPassword is a separate path: it decodes pipe-separated byte lists and decrypts them
 * with an Android Keystore key that getKey looks up or creates under the activation code alias.
 */
package com.fenvofen.ProfitLite;

import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ParsePreferences {
    private static final String androidKeyStore = "AndroidKeyStore";
    private static final String RecommendedCipherAlgorithm = "AES/GCM/NoPadding";
    /**
     * Hashed with SHA-256 in decryptRecommended to give the 32-byte AES key used for every stored
     * blob.
     */
    private static final String sharedKeyPassword = "<SHARED_KEY_PASSWORD>";
    private static final int AAD_LENGTH = 16;
    private static final int TAG_LENGTH = 16;

    /**
     * Returns each String entry of pref under its new name. parameterMap maps hashed stored names
     * to legacy names, and paramsMapToSearch maps legacy names to new names. A stored name that
     * lookupKey knows, legacy or already new, stays on the try path. Any other name throws there,
     * and the catch path first unhashes it through parameterMap and then renames it. Values are
     * decrypted when possible and otherwise kept as stored.
     */
    public static Map<String, String> parsePrefs(SharedPreferences pref, Map<String, String> parameterMap, Map<String, String> paramsMapToSearch) {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, ?> valuesMap = pref.getAll();

        for (Map.Entry<String, ?> entry : valuesMap.entrySet()) {
            String key = entry.getKey();
            Object encryptedValue = entry.getValue();

            try {
                // A non-String value throws ClassCastException here, fails the instanceof test
                // below, and is dropped.
                String result_value = decryptRecommended((String) encryptedValue);
                String storageKey = lookupKey(key, paramsMapToSearch);
                String paramName = parameterMap.get(storageKey);
                if (paramName != null) {
                    storageKey = paramName;
                }
                result.put(storageKey, result_value);
            } catch (Exception err) {
                // Example: a stored name equal to getHashedKey("Login_user") maps back to
                // Login_user and then to login.user. A name found in neither map ends up under a
                // null key.
                if (encryptedValue instanceof String) {
                    String paramName = parameterMap.get(key);
                    if (paramName != null) {
                        key = paramName;
                    }
                    String storageKey = paramsMapToSearch.get(key);
                    result.put(storageKey, decryptRecommended((String) encryptedValue));
                }
            }
        }

        return result;
    }

    /**
     * Never throws. A null from unmarshalling, or any decryption or tag failure, returns the input
     * text unchanged, so plain legacy values pass through as they are.
     */
    private static String decryptRecommended(String encryptedValue) {
        try {
            EncryptionOutput marshalledData = unmarshalling(encryptedValue);
            byte[] decryptedData = decryptRecommended(marshalledData.iv, marshalledData.aad, marshalledData.tag, marshalledData.ciphertext);

            // Decoded with the platform default charset.
            return new String(decryptedData);
        } catch (Exception err) {
            return encryptedValue;
        }
    }

    private static byte[] applyHash(String data) throws NoSuchAlgorithmException {
        MessageDigest hashstring = MessageDigest.getInstance("SHA-256");
        byte[] rawData = data.getBytes(StandardCharsets.UTF_8);

        hashstring.update(rawData, 0, rawData.length);
        return hashstring.digest();
    }

    /**
     * Returns Base64 (DEFAULT flags) of the SHA-256 of the UTF-8 name; stored hashed names must
     * equal this exact string for the lookup maps to match.
     */
    public static String getHashedKey(String keyToSearch) throws NoSuchAlgorithmException{
        byte[] resultBytearray = applyHash(keyToSearch);

        return Base64.encodeToString(resultBytearray, Base64.DEFAULT);
    }

    /**
     * Throws when the name is not listed, which sends parsePrefs to its hashed-name path. A name
     * listed only as a new name is returned as it is.
     */
    private static String lookupKey(String key, Map<String, String> paramsMapToSearch) throws Exception{
        if (paramsMapToSearch.containsKey(key) || paramsMapToSearch.containsValue(key)) {
            return paramsMapToSearch.containsKey(key) ? paramsMapToSearch.get(key) : key;
        }

        throw new Exception("Key " + key + " not found in keyMap");
    }

    /**
     * Decrypts one AES-256-GCM record with the derived shared key and a 128-bit tag. Throws, with
     * AEADBadTagException among the possibilities, when the tag does not match the ciphertext and
     * AAD.
     */
    private static byte[] decryptRecommended(byte[] iv, byte[] aad, byte[] tag, byte[] encryptedBlob) throws NoSuchAlgorithmException, NoSuchPaddingException,InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] key = applyHash(sharedKeyPassword);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        // Decrypt the message, checking signature.
        Cipher cipher = Cipher.getInstance(RecommendedCipherAlgorithm);
        // tag is always 16 bytes in length
        GCMParameterSpec parameterSpec = new GCMParameterSpec(8 * ParsePreferences.TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, parameterSpec);

        // Add the additional authenticated data to be included in the signature check.
        cipher.updateAAD(aad);
        // join by the ciphertext the tag, decryption in AES GCM needs both together
        byte[] encryptedBlobAndTag = new byte[encryptedBlob.length + tag.length];
        System.arraycopy(encryptedBlob, 0, encryptedBlobAndTag, 0                  , encryptedBlob.length );
        System.arraycopy(tag          , 0, encryptedBlobAndTag, encryptedBlob.length, tag.length);

        // actually decrypt
        return cipher.doFinal(encryptedBlobAndTag);
    }

    /**
     * After Base64 decoding, the blob holds one ignored byte, then four records in the order IV,
     * AAD, tag, ciphertext, each a 2-byte big-endian length followed by that many bytes; e.g.
     * after the first byte, 00 0C announces a 12-byte IV. Truncated input, a negative length or a
     * failed allocation returns null.
     */
    private static EncryptionOutput unmarshalling(String content) {
        try {
            byte[] blob = Base64.decode(content, Base64.DEFAULT);

            ByteBuffer memStream = ByteBuffer.wrap(blob);
            // skip the leading byte
            memStream.get();

            byte[] iv;
            {
                // getShort is signed, so a length above 32767 reads as negative and throws
                // NegativeArraySizeException, which is caught below.
                int recLength = memStream.getShort();
                iv = new byte[recLength];
                memStream.get(iv);
            }

            byte[] aad;
            {
                int recLength = memStream.getShort();
                aad = new byte[recLength];
                memStream.get(aad);
            }

            byte[] tag;
            {
                int recLength = memStream.getShort();
                tag = new byte[recLength];
                memStream.get(tag);
            }

            byte[] ciphertext;
            {
                int recLength = memStream.getShort();
                ciphertext = new byte[recLength];
                memStream.get(ciphertext);
            }

            return new EncryptionOutput(iv, aad, tag, ciphertext);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    /**
     * Returns the Keystore secret entry under alias. When none exists, it generates a decrypt-only
     * AES key for GCM with no padding and returns the entry read back from a freshly loaded store.
     * Returns null below API 23 when no entry exists, or on any error, including an existing entry
     * that is not a secret key.
     */
    private static KeyStore.SecretKeyEntry getKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(androidKeyStore);
            keyStore.load(null);

            KeyStore.Entry existingEntry = keyStore.getEntry(alias, null);

            if (existingEntry != null) {
                return (KeyStore.SecretKeyEntry)existingEntry;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore);

                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build();

                generator.init(keySpec);

                generator.generateKey();

                KeyStore updatedKeyStore = KeyStore.getInstance(androidKeyStore);
                updatedKeyStore.load(null);

                KeyStore.Entry updatedExistingEntry = updatedKeyStore.getEntry(alias, null);

                return (KeyStore.SecretKeyEntry)updatedExistingEntry;
            }
        } catch (Exception err) {
            return null;
        }

        return null;
    }

    /**
     * password and iv are pipe-separated decimal bytes, e.g. "12|-3|127" becomes {12, -3, 127};
     * parts that are not numeric or fall outside -128..127 stay 0. password holds the ciphertext
     * with its 16-byte tag appended, as GCM doFinal expects. The key comes from the Keystore under
     * the raw activation code; a null from getKey throws NullPointerException, which
     * getDecryptedOrderPassword turns into a null result.
     */
    public static byte[] decryptOrderPassword(String password, String iv, String activationCode) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String[] strPasswordArray = password.split("\\|");
        byte[] passwordArray = new byte[strPasswordArray.length];

        for (int i = 0; i < strPasswordArray.length; i++) {
            try {
                passwordArray[i] = Byte.parseByte(strPasswordArray[i]);
            } catch (Exception err) {}
        }

        String[] strIVArray = iv.split("\\|");
        byte[] ivArray = new byte[strIVArray.length];

        for (int i = 0; i < strIVArray.length; i++) {
            try {
                ivArray[i] = Byte.parseByte(strIVArray[i]);
            } catch (Exception err) {}
        }

        Cipher cipher = Cipher.getInstance(RecommendedCipherAlgorithm);
        GCMParameterSpec ivParam = new GCMParameterSpec(8 * TAG_LENGTH, ivArray);
        cipher.init(Cipher.DECRYPT_MODE, getKey(activationCode).getSecretKey(), ivParam);

        return cipher.doFinal(passwordArray);
    }
}
