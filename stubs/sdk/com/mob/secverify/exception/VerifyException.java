package com.mob.secverify.exception;

/** Stand-in for Mob SecVerify's error (not served): a code and a message. */
public class VerifyException extends Exception {
    private final int code;

    public VerifyException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
