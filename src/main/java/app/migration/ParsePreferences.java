/*
 * Reads and decodes the stored preferences. readMigratedPreferences walks every entry of a
 * SharedPreferences file and turns its name into a new name through a key map, resolving names
 * stored as Base64 SHA-256 hashes. It then decrypts each value with AES-GCM under a key derived
 * from a fixed passphrase, after parseEncryptedBlob splits the Base64 blob into IV, associated
 * data and two ciphertext parts. A value that cannot be decrypted is kept as stored. decryptAesGcm
 * handles a different format: '|'-separated byte lists decrypted with a key from the Android key
 * store.
 */
package app.migration;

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
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.ErrorCode;
import logging.ErrorLogger;

public abstract class ParsePreferences {


    /**
     * Hashes the input's UTF-8 bytes with SHA-256 and returns 32 bytes.
     */
    private static byte[] sha256Bytes(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);

        digest.update(inputBytes, 0, inputBytes.length);
        return digest.digest();
    }

    /**
     * Throws if the name is neither a key nor a value of the map. A name found only among the
     * values is already a new name and is returned as it is.
     */
    private static String lookupKey(String key, Map<String, String> keyMap) throws Exception {
        if (!keyMap.containsKey(key) && !keyMap.containsValue(key)) {
            throw new Exception("Key "+key+" not found in keyMap");
        }
        // For a map entry "Login_user" to "login.user", both "Login_user" and "login.user" return
        // "login.user".
        return keyMap.containsKey(key) ? keyMap.get(key) : key;
    }

    /**
     * Decrypts '|'-separated byte lists with the key stored under the given alias in the Android key store.
     */
    public static byte[] decryptAesGcm(String encryptedData, String iv, String alias) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String[] dataParts = encryptedData.split("\\|");
        byte[] dataBytes = new byte[dataParts.length];
        // Each part is parsed as a signed decimal byte from -128 to 127, so "12|-3|0" gives {12,
        // -3, 0}. A part that fails to parse stays 0, which keeps the array length equal to the
        // part count.
        for (int dataIndex = 0; dataIndex < dataParts.length; dataIndex++) {
            try {
                dataBytes[dataIndex] = Byte.parseByte(dataParts[dataIndex]);
            } catch (Exception e) {
            }
        }
        String[] ivParts = iv.split("\\|");
        byte[] ivBytes = new byte[ivParts.length];
        for (int index = 0; index < ivParts.length; index++) {
            try {
                ivBytes[index] = Byte.parseByte(ivParts[index]);
            } catch (Exception e) {
            }
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag, so the last 16 bytes of dataBytes are the tag checked by doFinal.
        GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
        // If getOrCreateKeyEntry returns null, getSecretKey throws NullPointerException to the
        // caller.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKeyEntry(alias).getSecretKey(), spec);
        return cipher.doFinal(dataBytes);
    }

    /**
     * Returns the decrypted text, or the input unchanged when it is not a valid blob or fails
     * authentication. If parseEncryptedBlob returns null, the field access throws and reaches the
     * same fallback.
     */
    private static String decryptValue(String encodedEncryptedStringData, ErrorLogger errorLogger) {
        try {
            EncryptedBlob encryptedBlob = parseEncryptedBlob(encodedEncryptedStringData);

            return new String(ParsePreferences.decryptWithFixedKey(encryptedBlob.iv, encryptedBlob.associatedData, encryptedBlob.dataTail, encryptedBlob.dataHead ));
        } catch (Exception e) {
            if (errorLogger != null) {
                errorLogger.log(e.toString(), ErrorCode.MigrationException, "ParsePreferences.decryptRecommended", "decryption failed", encodedEncryptedStringData);
            }
            return encodedEncryptedStringData;
        }

    }

    /**
     * The fixed AES-256 key is the SHA-256 of this string, so the same key is used for every
     * value.
     */
    private final static String fixedKeyPassphrase = "PLACEHOLDER_KEY_PASSPHRASE";

    private static byte[] decryptWithFixedKey(byte [] iv, byte [] aData, byte [] dataTail, byte [] dataHead) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte []  derivedKey = sha256Bytes(fixedKeyPassphrase);
        SecretKey rawSecretKey = new SecretKeySpec(derivedKey, "AES");

        Cipher defaultCipher = Cipher.getInstance("AES/GCM/NoPadding");

        defaultCipher.init(Cipher.DECRYPT_MODE, rawSecretKey, new GCMParameterSpec(128, iv));

        // Associated data must be supplied before doFinal; if it differs from what was
        // authenticated at encryption, the tag check throws.
        defaultCipher.updateAAD(aData);

        // For example, a 3-byte head and a 20-byte tail form a 23-byte array with the head first.
        // Its last 16 bytes are the GCM tag.
        byte[] realData = new byte[dataHead.length + dataTail.length];

        System.arraycopy(dataHead, 0, realData, 0, dataHead.length);
        System.arraycopy(dataTail, 0, realData, dataHead.length, dataTail.length);

        return defaultCipher.doFinal(realData);

    }

    /**
     * SHA-256 of the input, Base64-encoded.
     */
    public static String hashToBase64(String input) throws NoSuchAlgorithmException {
        byte[] hashBytes = sha256Bytes(input);

        // Base64.DEFAULT ends with a newline. 32 bytes give 44 chars plus "\n", and stored hashed
        // names match only in that exact form.
        return Base64.encodeToString(hashBytes, Base64.DEFAULT);
    }

    /**
     * Loads the entry under alias from the Android key store. When it is absent on API 23 or
     * higher, it first generates an AES-GCM decrypt-only key under that alias. Returns null if
     * anything throws, if the entry is not a secret key, or below API 23 when no entry exists.
     */
    private static KeyStore.SecretKeyEntry getOrCreateKeyEntry(String alias) {
        KeyStore keyStore;
        KeyStore.Entry key = null;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            key = keyStore.getEntry(alias, null);
            if (key == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore"
                    );

                    KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build();
                    keyGenerator.init(keyGenParameterSpec);
                    keyGenerator.generateKey();

                    // The store is loaded again so the new key can be read back as an entry.
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    key = keyStore.getEntry(alias, null);
                }
            }
            return (KeyStore.SecretKeyEntry) key;
        } catch (Exception e) {
            // Ignore
            return null;
        }
    }

    /**
     * Reads every entry of the given preferences, decrypting values and mapping old keys to new ones.
     */
    public static Map readMigratedPreferences(SharedPreferences preferences, Map hashedKeys, Map keyMap, ErrorLogger errorLogger) {
        Map<String, String> formatedMap = new HashMap<>();
        Map<String, ?> allEntries = preferences.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            try {
                // A non-String value, such as a boolean or an int, fails this cast and goes to the
                // catch, where its instanceof check skips it.
                String decryptedValue = ParsePreferences.decryptValue((String)value, errorLogger);

                // A plain old or new name passes here. A hashed name is unknown to keyMap, so it
                // throws and sends the entry to the catch below.
                key = lookupKey(key, keyMap);
                String possibleOverrideKey = (String) hashedKeys.get(key);
                if (possibleOverrideKey != null) {
                    key = possibleOverrideKey;
                }
                formatedMap.put(key, decryptedValue);
            } catch (Exception e) {
                // key may be stored hashed: resolve it through the hashed key map first
                if (value instanceof String) {
                    String possibleOverrideKey = (String) hashedKeys.get(key);
                    if (possibleOverrideKey != null) {
                        key = possibleOverrideKey;
                    }
                    // The hashed name resolves to the old plain name, and keyMap then gives the
                    // new name. A name found in neither map is put under a null key, and the value
                    // is decrypted again here.
                    formatedMap.put((String) keyMap.get(key), decryptValue((String) value, errorLogger));
                }
            }
        }
        return formatedMap;
    }

    /**
     * After Base64 decoding, the layout is one skipped byte followed by four parts: IV, associated
     * data, data tail and data head. Each part is a big-endian 16-bit length followed by that many
     * bytes. Any malformed input returns null.
     */
    private static EncryptedBlob parseEncryptedBlob(String s) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(s, Base64.DEFAULT));

            // skip the leading byte
            byteBuffer.get();


            // iv
            int ivSize = byteBuffer.getShort();
            // getShort is signed, so a length above 32767 comes out negative, and new byte[]
            // throws, which gives null.
            byte[] iv = new byte[ivSize];
            byteBuffer.get(iv);
            // aad
            int aadSize = byteBuffer.getShort();
            byte[] aad = new byte[aadSize];
            byteBuffer.get(aad);

            // dataTail (dados criptografados = dataHead + dataTail)
            int dataTailSize = byteBuffer.getShort();
            byte[] dataTail = new byte[dataTailSize];
            byteBuffer.get(dataTail);
            // dataHead
            int dataHeadSize = byteBuffer.getShort();
            byte[] dataHead = new byte[dataHeadSize];
            // A length longer than the remaining bytes makes get throw BufferUnderflowException,
            // which also returns null.
            byteBuffer.get(dataHead);

            return new EncryptedBlob(iv, aad, dataTail, dataHead);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }
}
