/*
 * Returns a fixed build version string; instances cannot be created.
 */
package com.jalrebex.eroslink;

public class ApplicationVersion {
    
    private ApplicationVersion() {
        
    }
    
    // Format is yyyyMMddNN
    public static String getVersion() {
        return "2002072603";
    }
}
