/*
 * Encrypts a byte range as a sequence of independent AES-256-GCM records and decrypts their
 * concatenation back. Each record is a fresh random 12-byte IV, then the ciphertext, then a
 * 16-byte tag, so every record costs RECORD_OVERHEAD (28) bytes on top of its plaintext. encrypt
 * splits the input into pieces of recordSize bytes, seals each through encryptRecord and places
 * them back to back. encryptedLength predicts that total size, and decrypt walks the same fixed
 * stride of recordSize + 28 bytes. Decryption must use the same recordSize as encryption, or
 * record boundaries fall in the wrong place and the tag check fails.
 */
package fr.velvivo.sharing;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class E2ERecordCipher {
    static final int IV_LENGTH = 12;
    /**
     * The 12-byte IV plus the 16-byte GCM tag that doFinal appends (128 bits, per
     * TAG_LENGTH_BITS).
     */
    static final int RECORD_OVERHEAD = IV_LENGTH + 16;
    private static final int TAG_LENGTH_BITS = 128;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private final SecretKey key;
    private final int recordSize;
    private final SecureRandom ivRandom;
    /**
     * Cipher objects are not thread-safe, so each thread lazily gets its own instance in
     * encryptRecord and re-inits it for every record.
     */
    private final ThreadLocal<Cipher> ciphers = new ThreadLocal<>();

    E2ERecordCipher(byte[] keyBytes, int recordSize) {
        this(keyBytes, recordSize, new SecureRandom());
    }

    E2ERecordCipher(byte[] keyBytes, int recordSize, SecureRandom ivRandom) {
        if (keyBytes == null || keyBytes.length != 32) {
            throw new IllegalArgumentException("AES-256 needs a 32-byte key");
        }
        if (recordSize <= 0) {
            throw new IllegalArgumentException("recordSize must be positive");
        }
        if (ivRandom == null) {
            throw new IllegalArgumentException("ivRandom must not be null");
        }
        this.key = new SecretKeySpec(keyBytes, "AES");
        this.recordSize = recordSize;
        this.ivRandom = ivRandom;
    }

    static long encryptedLength(long plainLength, int recordSize) {
        if (plainLength <= 0L) {
            return 0L;
        }
        // Ceiling division: plainLength 100 with recordSize 32 gives 4 records (three of 32 bytes,
        // one of 4), so the result is 4 * 28 + 100 = 212.
        long records = (plainLength + recordSize - 1L) / recordSize;
        return RECORD_OVERHEAD * records + plainLength;
    }

    int recordSize() {
        return recordSize;
    }

    byte[] encryptRecord(byte[] plain, int plainOffset, int plainLength, int record)
        throws GeneralSecurityException {
        byte[] encrypted = new byte[plainLength + RECORD_OVERHEAD];
        encryptRecord(plain, plainOffset, plainLength, record, encrypted);
        return encrypted;
    }

    int encryptRecord(byte[] plain, int plainOffset, int plainLength, int record, byte[] out)
        throws GeneralSecurityException {
        if (plainLength < 0 || plainOffset < 0 || plainOffset + plainLength > plain.length) {
            throw new IllegalArgumentException("plaintext range out of bounds");
        }
        if (plainLength > recordSize) {
            throw new IllegalArgumentException("record longer than recordSize");
        }
        if (out.length < plainLength + RECORD_OVERHEAD) {
            throw new IllegalArgumentException("output buffer too small");
        }
        if (record < 0) {
            throw new IllegalArgumentException("recordIndex must not be negative");
        }
        // GCM must never repeat a key/IV pair, so each record draws a new random IV.
        byte[] iv = new byte[IV_LENGTH];
        ivRandom.nextBytes(iv);
        Cipher cipher = ciphers.get();
        if (cipher == null) {
            cipher = Cipher.getInstance(TRANSFORMATION);
            ciphers.set(cipher);
        }
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        // doFinal writes ciphertext plus tag right after the IV, so the method returns plainLength
        // + 28.
        int written = cipher.doFinal(plain, plainOffset, plainLength, out, IV_LENGTH);
        return IV_LENGTH + written;
    }

    byte[] encrypt(byte[] plain, int offset, int length) throws GeneralSecurityException {
        if (length < 0 || offset < 0 || offset + length > plain.length) {
            throw new IllegalArgumentException("plaintext range out of bounds");
        }
        byte[] out = new byte[(int) encryptedLength(length, recordSize)];
        int records = length == 0 ? 0 : (length + recordSize - 1) / recordSize;
        for (int record = 0; record < records; record++) {
            int plainStart = record * recordSize;
            int plainLength = Math.min(recordSize, length - plainStart);
            /**
             * Record r lands at offset r * (recordSize + 28), because every earlier record is full
             * size.
             */
            byte[] encryptedRecord = encryptRecord(plain, offset + plainStart, plainLength, record);
            System.arraycopy(
                encryptedRecord,
                0,
                out,
                plainStart + record * RECORD_OVERHEAD,
                encryptedRecord.length
            );
        }
        return out;
    }

    byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        int encryptedRecordSize = recordSize + RECORD_OVERHEAD;
        // For recordSize 32 and 212 input bytes, the stride is 60 and ceil(212 / 60) = 4 records.
        // The output is 212 - 4 * 28 = 100 bytes, and the last 32-byte record holds 4 plaintext
        // bytes. An empty input gives zero records and an empty result.
        int records = (encrypted.length + encryptedRecordSize - 1) / encryptedRecordSize;
        byte[] out = new byte[encrypted.length - records * RECORD_OVERHEAD];
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        int written = 0;
        for (int record = 0; record < records; record++) {
            int encryptedOffset = record * encryptedRecordSize;
            int encryptedLength = Math.min(encryptedRecordSize, encrypted.length - encryptedOffset);
            /**
             * The IV is read in place from the first 12 bytes of each record.
             */
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(TAG_LENGTH_BITS, encrypted, encryptedOffset, IV_LENGTH)
            );
            /**
             * A tampered or misaligned record fails the tag check here and throws
             * AEADBadTagException, which is a GeneralSecurityException.
             */
            written += cipher.doFinal(
                encrypted,
                encryptedOffset + IV_LENGTH,
                encryptedLength - IV_LENGTH,
                out,
                written
            );
        }
        // Confirms that the bytes produced match the plaintext size derived from the record count.
        if (written != out.length) {
            throw new GeneralSecurityException("record layout mismatch");
        }
        return out;
    }
}
