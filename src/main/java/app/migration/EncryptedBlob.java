/*
 * Holds the four byte arrays that parseEncryptedBlob reads from one stored value.
 * decryptWithFixedKey joins dataHead, then dataTail, as the ciphertext.
 */
package app.migration;

class EncryptedBlob {
    byte [] iv;
    byte [] associatedData;
    byte [] dataTail;
    byte [] dataHead;

    EncryptedBlob(
            byte[] iv,
            byte[] associatedData,
            byte[] dataTail,
            byte[] dataHead
    ) {
        this.iv = iv;
        this.associatedData = associatedData;
        this.dataTail = dataTail;
        this.dataHead = dataHead;
    }
}
