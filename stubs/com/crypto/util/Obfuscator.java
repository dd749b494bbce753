/*
 * Both the password and the text are ignored, and the exception is thrown before either is read.
 */
package com.crypto.util;

import java.security.GeneralSecurityException;

/**
 * Stand-in for the obfuscation library, which no registry serves. It decodes nothing: every call
 * refuses, and the caller goes on with the text as written.
 */
public class Obfuscator {

    public static String deobfuscateCrypto(String password, String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("no decoder in this build");
    }
}
