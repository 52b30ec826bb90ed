/*
 * Holds a three-part dotted version number; text such as 2.10.5 gives major 2, minor 10 and
 * version 5.
 */
package com.evremex.maintenance.dataclasses;

public class WebserviceVersion {
    private int major;
    private int minor;
    private int version;

    private static int majorIndex = 0;
    private static int minorIndex = 1;
    private static int versionIndex = 2;

    public WebserviceVersion() {
        major = 0;
        minor = 0;
        version = 0;
    }

    public WebserviceVersion(String input) {

        // Null, blank text, or text that does not split into exactly three parts leaves 0.0.0.
        // Both "1.2" and "1.2." give zeros, because split drops trailing empty parts.
        if(input == null || input.trim().length() <= 0) {
            major = 0;
            minor = 0;
            version = 0;
            return;
        }

        String regex = "[.]";

        String output[] = input.split(regex);

        if(output.length != 3) {
            major = 0;
            minor = 0;
            version = 0;
            return;
        }

        // Each part must be a plain integer; a part such as "3a" makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        major = Integer.parseInt(output[majorIndex]);
        minor = Integer.parseInt(output[minorIndex]);
        version = Integer.parseInt(output[versionIndex]);
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
