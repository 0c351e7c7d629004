package com.jalrebex.eroslink;

/**
 * Return the running version of this program.
 */
public class RuntimeVersion {
    /**
     * Private constructor so we don't accidentally construct
     * one of these utility classes
     */
    private RuntimeVersion() {}

    /**
     * Get the version of this program.
     *
     * @return The version of this program.
     */
    public static String getVersion() {
        // Build identifier, separate from the display name returned by getNameAndSimpleVersion.
        return "2003112301";
    }
    
    public static String getNameAndSimpleVersion() {
        return "ErosLink 1.2 beta";
    }
} // RuntimeVersion
