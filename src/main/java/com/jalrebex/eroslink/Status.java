/*
 * Contract for writing and reading back a status bar's text.
 */
package com.jalrebex.eroslink;

public interface Status {

    public void writeStatusBar(String text);

    public String getStatusBar();
}
