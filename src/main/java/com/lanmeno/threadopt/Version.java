/*
 * Holds fixed build identifiers and a notice text as private static constants, each with one
 * getter; main prints the version, the major.minor compatibility pair, the build date text and the
 * VM build text to stdout.
 */
package com.lanmeno.threadopt;

/**
 * Export version information on each build.
 */
public class Version {

    /**
     * Returned unchanged by getCopyrightInformation; main does not print it.
     */
    private static String copyrightNotice =
                                "Copyright for com.lanmeno.zing.management:\n" +
                                "// Copyright 2016 Sample Corp. All Rights Reserved.\n" +
                                "// DO NOT ALTER OR REMOVE COPYRIGHT NOTICES OR THIS FILE HEADER.\n" +
                                "//\n" +
                                "// This code is distributed in the hope that it will be useful, but WITHOUT ANY\n" +
                                "// WARRANTY; without even the implied warranty of MERCHANTABILITY or FITNESS FOR\n" +
                                "// A PARTICULAR PURPOSE.\n" +
                                "//\n" +
                                "// Please contact Sample Corp., 100 Example Street Suite 1,\n" +
                                "// Sampletown, CA 00000 USA or visit www.vendor.example if you need additional\n" +
                                "// information or have any questions.\n" +
                                "//\n" +
                                "// SAMPLE CORP PROPRIETARY/CONFIDENTIAL. Use is subject to license terms." ;


    /**
     * main prints the major and minor numbers as "major.minor", so the current constants give
     * "0.0".
     */
    private static final int _majorVersion = 0;

    private static final int _minorVersion = 0;

    /**
     * Kept as one string; getZVM_Version returns it as it is and main prints it on the last line.
     */
    private static final String _ZVM_Version = "25.03.0.0";

    /**
     * Free-form text, returned unchanged by its getter.
     */
    private static final String _Version_Date = "Mon Apr 14 20:47:54 UTC 2025";

    private static final String _Version = "2025.04.14";

    public static int getMajorVersion() {
        return _majorVersion;
    }

    public static int getMinorVersion() {
        return _minorVersion;
    }

    public static String getCopyrightInformation() {
        return copyrightNotice;
    }

    public static String getZVM_Version() {
        return _ZVM_Version;
    }

    public static String getVersion_Date() {
        return _Version_Date;
    }

    public static String getVersion() {
        return _Version;
    }

    /**
     * Prints four lines to stdout and ignores its arguments.
     */
    public static void main(String[] args) {
        System.out.println("com.lanmeno.threadopt Version: " + getVersion());
        System.out.println("com.lanmeno.threadopt compatibility Version: " + getMajorVersion() + "." + getMinorVersion());
        System.out.println("Version Date: " + getVersion_Date());
        System.out.println("Version of ZVM Build: " +	getZVM_Version());
    }
}
