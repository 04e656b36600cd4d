/*
 * Holds the four parts of an AES-GCM record that ParsePreferences.unmarshalling reads: IV,
 * additional data, tag and ciphertext.
 */
package com.fenvofen.ProfitLite;

class EncryptionOutput {
    byte[] iv;
    byte[] aad;
    byte[] tag;
    byte[] ciphertext;

    EncryptionOutput(byte[] iv, byte[] aad, byte[] tag, byte[] ciphertext) {
        this.iv = iv;
        this.aad = aad;
        this.tag = tag;
        this.ciphertext = ciphertext;
    }
};
