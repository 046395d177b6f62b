/*
 * Builds and reads encrypted LAN frames. The payload is encrypted with the AES key that was set,
 * and a head giving the code and the encrypted length goes in front. Reading uses the head's
 * length to find the encrypted part, then decrypts it with the same key. setAesKey must be called
 * first, because both directions need the key.
 */
package com.bradalin.service;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A message to or from a device over the LAN: a code and a payload. On the wire it is an
 * {@link ACMessageHead} followed by the payload, AES-encrypted with the device's key.
 */
public class ACMessage {
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    private final int code;
    private final byte[] payload;
    private byte[] aesKey;

    public ACMessage(int code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    /**
     * @return the frame to send: the head, then the payload encrypted with the key
     */
    public byte[] getTCPBytes() throws GeneralSecurityException {
        // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte payload encrypts to 16 bytes and a
        // 16-byte one to 32; the head carries that encrypted length.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(payload);
        byte[] head = new ACMessageHead(code, encrypted.length).toBytes();
        // copyOf extends the head with zeros to the full frame size, and the encrypted bytes then
        // fill the tail.
        byte[] frame = Arrays.copyOf(head, head.length + encrypted.length);
        System.arraycopy(encrypted, 0, frame, head.length, encrypted.length);
        return frame;
    }

    /**
     * Reads a frame that was encrypted with this message's key.
     *
     * @throws javax.crypto.IllegalBlockSizeException when the payload is not whole AES blocks
     */
    public ACMessage getTCPZMessage(byte[] frame) throws GeneralSecurityException {
        ACMessageHead head = ACMessageHead.getZMessageHead(frame);
        // If the frame is shorter than the head claims, copyOfRange pads with zeros, and
        // decryption then fails.
        byte[] encrypted = Arrays.copyOfRange(frame, ACMessageHead.SIZE, ACMessageHead.SIZE + head.getPayloadLength());
        return new ACMessage(head.getMsgCode(), cipher(Cipher.DECRYPT_MODE).doFinal(encrypted));
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The key must be 16, 24 or 32 bytes long; a null key makes SecretKeySpec throw
        // IllegalArgumentException.
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
        return cipher;
    }

    public static String byteToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase digits per byte, so the bytes 0x0A and 0xFF give "0AFF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
