/*
 * Encrypts or decrypts a byte array in one call with PBEWithMD5AndDES, and the caller's Cipher
 * mode chooses the direction. Each call rebuilds the key and the cipher, so no state is kept
 * between calls.
 */
package com.raltetix.utils;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Crypto implements Serializable 
{
    /**
     * tipo is a Cipher mode constant. Cipher failures are rethrown as an unchecked
     * IllegalStateException carrying the original cause.
     */
    public byte[] cipher(byte[] buffer, int tipo) 
    {
        // The password, salt and iteration count are fixed in the method, so every call derives
        // the same key, and bytes encrypted by one call decrypt in another call that passes
        // DECRYPT_MODE.
        char[] password = { 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D' };
        byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
        int iterations = 20;

        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterations);
        try 
        {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(tipo, pbeKey, pbeParamSpec);
            return pbeCipher.doFinal(buffer);
        } 
        catch(Exception e) 
        {
            throw new IllegalStateException(e);
        }
    }
}
