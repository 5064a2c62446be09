package com.raltetix.xweb.users;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Classe di utilities per la gestione delle password
 */
public class PasswordUtils
{
    /**
     * Logger interno del sistema
     */
    private static final Logger logger_ = Logger.getLogger(PasswordUtils.class);

    private final static String HASHING_ALGORITHM = "MD5";

    public static String hashPassword(String password)
    {
        if (password == null) return null;

        // Obtain the digest for the password
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance(HASHING_ALGORITHM);
            digest.update(password.getBytes());
            // The digest is returned Base64-encoded
            String pwdDigested = new String(Base64.encodeBase64(digest.digest()));
            return pwdDigested;
        }
        catch (NoSuchAlgorithmException exc)
        {
            logger_.fatal("Unable to load hashing algorithm '" + HASHING_ALGORITHM + "'", exc);
            return null;
        }
    }
}
