package com.mob.secverify.datatype;

/** Stand-in for Mob SecVerify's verification result (not served): the token a server exchanges for the number. */
public class VerifyResult {
    private final String token;

    public VerifyResult(String token) {
        this.token = token;
    }
}
