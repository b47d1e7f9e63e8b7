package com.jallera.cartoonartlib.imageloader;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileKeyGenerator {

    // A stable key for the file as it is now: the same path, size and date give the same key
    public static String generateKey(File file) {
        String identity = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(identity.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
