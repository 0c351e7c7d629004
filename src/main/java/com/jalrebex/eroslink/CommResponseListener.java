package com.jalrebex.eroslink;

/**
 * Called on the CommPacketQueue worker thread once per sent packet.
 */
public interface CommResponseListener {
    /** null on timeout or other failure */
    public void response(byte[] response);
}
