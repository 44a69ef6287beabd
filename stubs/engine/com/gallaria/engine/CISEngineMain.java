package com.gallaria.engine;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stand-in for the game engine, a host program that is not rebuilt here. Usage: CISEngineMain
 * MESSAGES_FILE. It runs CISEngineHost under Robolectric, the Android host, on the given file.
 */
public class CISEngineMain {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: CISEngineMain MESSAGES_FILE");
            System.exit(2);
        }
        System.setProperty(CISEngineHost.MESSAGES_PROPERTY, new java.io.File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(CISEngineHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
