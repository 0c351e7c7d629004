/*
 * Sends packets over a serial port and hands each reply to a listener. Each packet becomes a
 * SendWorker posted to the WorkManager. The worker writes the packet, XOR-encoded with the key
 * unless it is the special two-byte packet, followed by a checksum. It then waits on the queue's
 * monitor until a serial data event, a Timer timeout or a stop wakes it. It gathers bytes until
 * the count given by the first byte's high nibble is reached, and makes up to three attempts. The
 * listener gets the reply if its checksum verifies, and null otherwise.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import tv.xxiii.util.Work;
import tv.xxiii.util.WorkManager;

public class CommPacketQueue {

    WorkManager workManager = new WorkManager(1, "CommPacketQueue");
    /**
     * A daemon Timer, so its thread does not keep the JVM alive.
     */
    Timer timer = new Timer(true);
    /**
     * Milliseconds to wait for a reply to an ordinary packet; the special packet waits 1000 ms
     * instead.
     */
    private long timeout = 80;
    private SerialPort port;
    private OutputStream out;
    private InputStream in;
    /**
     * When null, packets go out unencoded and every checksum is additive.
     */
    private ET312.Bvalue key = null;
    /**
     * Volatile because requestStop may set it from a thread other than the one running the worker.
     */
    private volatile boolean stopped = false;
    static final long startTime = new Date().getTime();

    /**
     * Wakes a worker blocked in waitForEvent; called by the serial listener, the timeout task and
     * requestStop.
     */
    private synchronized void signal(){
        this.notifyAll();
    }
    
    private synchronized void waitForEvent(){
        try{
            // No condition loop here: the worker re-checks the stop flag, the available bytes and
            // the timeout after every wake. wait() also releases the monitor, so signal can run
            // meanwhile.
            this.wait();
        } catch (InterruptedException ex){
            // An interrupt is turned into a full stop so the worker's loop exits.
            this.requestStop();
        }
    }

    
    public void setTimeout(long timeout){
        this.timeout = timeout;
    }
    public long getTimeout(){
        return this.timeout;
    }
    private SerialPort getPort(){
        return this.port;
    }
    
    
    public CommPacketQueue(SerialPort port, ET312.Bvalue key) throws IOException {
        this.port = port;
        this.key = key;
        try{
            // A threshold of one byte makes reads return as soon as data arrives; if the driver
            // rejects it, the code carries on with only the data events.
            port.enableReceiveThreshold(1);
        } catch (UnsupportedCommOperationException ex){
            //we will just be generating more events, no big deal
        }
        try {
            port.addEventListener(new SerialPortEventListener(){
                public void serialEvent(SerialPortEvent spe){
                    signal();
                }
            }
            );
            // Each data-available event calls signal, which is what wakes a worker blocked in
            // waitForEvent.
            port.notifyOnDataAvailable(true);
        } catch (TooManyListenersException ex){
            //we have only one component listening to the port, if we have too many listeners something is very broken
            throw new RuntimeException("Internal error, this should never happen.");
        }
        out = port.getOutputStream();
        in = port.getInputStream();
    }
    public void requestStop(){
        this.stopped = true;
        // Sets the flag before waking anyone, so a woken worker sees it. Nulling the timer and
        // work manager makes a second call skip them, but the queue cannot send again afterwards.
        this.port.removeEventListener();
        if (this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
        if (this.workManager != null){
            this.workManager.requestStop();
            this.workManager = null;
        }
        this.signal();
    }
    /**
     * Discards only the bytes counted as available at the start; bytes that arrive during the loop
     * remain, and an IOException is ignored.
     */
    public void clearInput(){
        try{
            for (int i = this.in.available(); i > 0; --i){
                this.in.read();//discard
            }
        } catch (IOException ex){
            //well, we tried, if it is not working we will notice soon
        }
    }
    /**
     * Returns at once; the listener is called later from doWork.
     */
    public void sendPacket(byte[] packet, CommResponseListener listener){
        this.workManager.post(new SendWorker(packet, listener));
    }
    
    /**
     * ie. Is it the two byte packet 0x28 0xAA; such packets are sent unencoded
     */
    private boolean isSpecialPacket(byte[] packet){
        if (packet.length != 2)
            return false;
        if (packet[0] != 0x28)
            return false;
        if (packet[1] != (byte)0xAA)
            return false;
        return true;
    }
    
    /**
     * With no key, every packet uses the additive checksum. With a key, only the special
     * packet does and all others use the XOR form.
     */
    private byte computeChecksum(byte[] packet){
        if (this.key == null){
            return sumChecksum(packet, true);
        } else {
            if (isSpecialPacket(packet))
                return sumChecksum(packet, true);
            else
                return xorChecksum(packet);
        }
    }
    
    /**
     * If key.get() returns the same value on each call, XORing the already-encoded bytes again
     * restores the original bytes, so the sum covers the plain packet.
     */
    private byte xorChecksum(byte[] packet){
        byte checksum = 0;
        for (int i=packet.length-1; i>=0; --i){
            // Example, assuming key.get() returns 0x10: for {0x01,0x02} the sum is 0x11+0x12 =
            // 0x23, and 0x23^0x10 gives 0x33.
            checksum += (byte)(packet[i] ^ key.get());
        }
        return (byte)(checksum ^ key.get());
    }
    
    /**
     * The sum wraps modulo 256. For example, {0x80,0x80} sums to 0, which becomes 'S' when avoidZero
     * is true.
     */
    private byte sumChecksum(byte[] packet, boolean avoidZero) {
        byte checksum = 0;
        for (int i=packet.length-1; i>=0; --i){
            checksum += packet[i];
        }
        if (avoidZero){
            //the checksum can't be 0
            if (checksum == 0){
                checksum = 'S';
            }
        }
        return checksum;
    }
    /**
     * A reply shorter than 2 bytes passes unchecked and one of exactly 2 bytes fails. Otherwise
     * the last byte must equal the wrapped sum of the others, and no key decoding is applied.
     * Example: {0x21, 0x05, 0x26} passes because 0x21 + 0x05 = 0x26.
     */
    private boolean checkResponse(byte[] packet, boolean sum){
        if (packet.length < 2)
            return true;
        if (packet.length == 2)
            return false; //Don't allow

        byte checksum = 0;
        for (int i = packet.length-2; i >= 0; --i) {
            checksum += packet[i];
        }
        if (sum && (checksum == 0)){
            checksum = (byte)'S';
        }
        if (checksum != packet[packet.length-1]){
            return false;
        }

        return true;
    }
    
    /**
     * Single-byte packets are written with no checksum byte.
     */
    private void writePacket(byte[] src) throws IOException {
        out.write(src);
        if (src.length > 1){
            out.write(computeChecksum(src));
        }
        out.flush();
    }
    private class SendWorker implements Work {
        byte[] packet;
        CommResponseListener commResponseListener;

        private final long specialTimeout = 1000;

        private final int maxAttempts = 3;

        /**
         * Set by the timer thread and read by the worker, both while holding CommPacketQueue.this.
         */
        private boolean timedOut = false;

        private boolean isTimedOut(){
            return this.timedOut;
        }

        private void setTimedOut(boolean t){
            this.timedOut = t;
        }
        
        /**
         * Holds the reply of the current attempt only and is cleared at the start of each attempt.
         */
        private ArrayList responseBytes = new ArrayList(16);

        
        SendWorker(byte[] packet, CommResponseListener commResponseListener) {
            this.packet = packet;
            this.commResponseListener = commResponseListener;
        }
        
        public void doWork() {
            boolean gotResponse = false;
            // The label lets a stop or an I/O error end every remaining attempt at once.
            sending:
            for (int attempts = 0; attempts < maxAttempts && !gotResponse; attempts++) {
                this.responseBytes.clear();
                // A fresh task each attempt, because a TimerTask can be scheduled only once.
                TimerTask timeout = new TimerTask() {
                    public void run() {
                        synchronized(CommPacketQueue.this) {
                            setTimedOut(true);
                            signal();
                        }
                    }
                };

                try {
                    // Bytes are XORed with key before sending, and writePacket then computes
                    // the checksum over the encoded bytes.
                    if (key != null && !isSpecialPacket(packet)){
                        byte[] newPacket = new byte[packet.length];
                        for (int i = packet.length-1; i >= 0; i--){
                            newPacket[i] = (byte)(packet[i] ^ key.get());;
                        }
                        writePacket(newPacket);
                    } else {
                        writePacket(packet);
                    }
                } catch(IOException ex) {
                    // A write failure ends all attempts, and the listener receives null.
                    timeout.cancel();
                    break;
                }
                synchronized (CommPacketQueue.this) {
                    // Clears any timeout left over from the previous attempt before the new task
                    // is scheduled.
                    this.setTimedOut(false);
                    if (isSpecialPacket(packet))
                        timer.schedule(timeout, specialTimeout);
                    else
                        timer.schedule(timeout, CommPacketQueue.this.timeout);
                    while(!gotResponse) {
                        if (stopped){
                            timeout.cancel();
                            break sending;
                        }
                        int avail = 0;
                        try {
                            avail = in.available();
                        } catch (IOException ex) {
                            timeout.cancel();
                            break sending;
                        }
                        // Reads no further than the reply length, leaving any extra bytes in the
                        // stream.
                        for ( ; avail > 0 && !gotResponse; avail--) {
                            int datum = -1;
                            try {
                                datum = in.read();
                            } catch (IOException ex) {
                                timeout.cancel();
                                break sending;
                            }
                            // A read that returns -1 counts as a timeout; the check below then
                            // ends this attempt.
                            if (datum < 0) {
                                //end of stream and nothing in buffer
                                this.setTimedOut(true);
                                break;
                            }
                            this.responseBytes.add(new Byte((byte)datum));
                            // the high nibble of the first byte gives the number of bytes that follow
                            if ( (((Byte)responseBytes.get(0)).byteValue() & 0xF0) >>> 4 == responseBytes.size() - 1)
                                gotResponse = true;
                        }
                        try {
                            avail = in.available();
                        } catch (IOException ex) {
                            timeout.cancel();
                            break sending;
                        }
                        // Leaves only when the timeout has fired and nothing is waiting, so bytes
                        // that already arrived are still read after a timeout.
                        if (this.isTimedOut() && avail < 1) {
                            break;
                        }
                        if (gotResponse || avail > 0) {
                            continue;
                        }
                        // Sleeps until a data event, the timeout or a stop calls signal.
                        waitForEvent();
                    }
                    // Cancels the pending task when the reply finished before the timeout.
                    if (!this.isTimedOut())
                        timeout.cancel();
                }
            }
            // A complete reply that fails its checksum is not retried, because gotResponse already
            // ended the attempt loop.
            if (gotResponse && commResponseListener != null) {
                byte[] bytes = new byte[this.responseBytes.size()];
                for (int i = this.responseBytes.size() - 1; i >= 0; --i) {
                    bytes[i] = ((Byte)this.responseBytes.get(i)).byteValue();
                }
                // Passing key == null makes a zero sum count as 'S' only when no key is set.
                if (checkResponse(bytes, key == null))
                    this.commResponseListener.response(bytes);
                else
                    this.commResponseListener.response(null);
            } else if (commResponseListener != null) {
                this.commResponseListener.response(null);
            }
        }
    }
}
