/*
 * Reads 16-byte frames from a Bluetooth socket on its own thread, checks their sync bytes and CRC,
 * and turns valid frames into Handler messages. It also writes outgoing bytes to the same socket.
 * The constructor takes the socket's streams. run loops on blocking reads and hands the buffered
 * bytes to parsePackets, then moves any partial frame to the front of the buffer. A stop asked for
 * through cancel closes the input so the blocked read fails, and the loop then ends without a
 * message. End of stream or any other failure closes everything and sends message 4 instead.
 */
package com.galvinia.RunStsR.service;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.galvinia.RunStsR.util.ByteUtils;
import com.galvinia.RunStsR.util.Crc16;
import com.galvinia.RunStsR.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BtConnectionThread extends Thread
{
    private BluetoothSocket socket;
    private InputStream inStream;
    private OutputStream outStream;
    /**
     * Set to true by cancel, not by run: true means a stop was requested, and checkExit clears it
     * when the loop ends.
     */
    private boolean running;
    private Crc16 crcCalc;
    private static final String TAG_LOG = BtConnectionThread.class.getSimpleName();
    /**
     * Receives messages 4, 5, 6 and 7; notifyHandler and sendMessage use it without a null check.
     */
    private Handler handler;

    public BtConnectionThread(BluetoothSocket socket, Handler handler)
    {
        // Any exception from the stream getters is only logged; the assignments after the failing
        // call are skipped.
        try
        {
            this.socket = socket;
            // With a null socket both streams stay null, and run exits at its first check.
            if (this.socket != null)
            {
                this.inStream = this.socket.getInputStream();
                this.outStream = this.socket.getOutputStream();
            }
            this.handler = handler;
            this.running = false;
            this.crcCalc = new Crc16();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(TAG_LOG, "BT Recv Thread init failed!");
        }
    }

    private void notifyHandler(int what)
    {
        this.handler.sendEmptyMessage(what);
    }

    private void sendMessage(int what, int arg1)
    {
        Message message = new Message();
        message.what = what;
        // arg1 carries the frame's status byte or its UI type.
        message.arg1 = arg1;
        this.handler.sendMessage(message);
    }

    // Splits the data into 16-byte packets: sync 0x55 0xAA, type at [3], CRC at [14..15]
    private void parsePackets(byte[] data, int length)
    {
        // Only whole frames are parsed here; run keeps the trailing bytes under 16 for the next read.
        if (length >= 16)
        {
            // One scratch frame, zeroed and refilled for each 16-byte step through data.
            byte[] recv = new byte[16];
            int begin = 0;
            while (true)
            {
                if (begin > length)            	break;
                // Trailing bytes under 16 are left for the next read. For example, 40 bytes give
                // frames at 0 and 16, and the last 8 bytes start the next frame.
                if (16 + begin > length)             return;            	
                Arrays.fill(recv, (byte) 0);
                System.arraycopy(data, begin, recv, 0, 16);
                begin += 16;
                ByteUtils.logBytes(recv, 16, TAG_LOG, 'i');
                // 85 and -86 are 0x55 and 0xAA as signed Java bytes. A frame that fails the check
                // is dropped, and parsing moves on a full 16 bytes rather than searching byte by
                // byte for the next sync.
                if ((recv[0] != 85) || (recv[1] != -86))
                {
                    Logger.error(TAG_LOG, "packet out of SYNC!");
                    continue;
                }
                // The CRC is computed with length 14 and compared with bytes 14 and 15 read
                // little-endian; on a mismatch the frame is dropped.
                int crc = this.crcCalc.computeCrc(recv, 14);
                int recvCrc = ByteUtils.readLittleEndian(recv, 14, 2);
                if (crc != recvCrc)
                {
                    Logger.error(TAG_LOG, String.format("crc check failed, calc=%04x, nOrigCrc=%04x!", crc, recvCrc));
                    continue;
                }
                // recv[3] is a signed byte; types other than 1, 2 and 5 are passed over with no
                // message.
                int type = recv[3];
                if (type == 1)
                {
                    Logger.info(TAG_LOG, "request phone status...");
                    // Byte 6 is printed after "20" as the year, bytes 7 to 11 as month through
                    // second, and bytes 12 and 13 as milliseconds; they are used only for logging.
                    Logger.info(TAG_LOG, String.format("current device time: 20%02d/%02d/%02d %02d:%02d:%02d:%03d", recv[6], recv[7], recv[8], recv[9], recv[10], recv[11], ByteUtils.readLittleEndian(recv, 12, 2)));
                    // recv[4] is sign-extended into arg1, so 0xA5 arrives as -91.
                    sendMessage(5, recv[4]);
                    continue;
                }
                if (type == 2)
                {
                    notifyHandler(6);
                    continue;
                }
                if (type == 5)
                {
                    Logger.info(TAG_LOG, "request show UI...");
                    Logger.info(TAG_LOG, String.format("current device time: 20%02d/%02d/%02d %02d:%02d:%02d:%03d", recv[6], recv[7], recv[8], recv[9], recv[10], recv[11], ByteUtils.readLittleEndian(recv, 12, 2)));
                    // The mask keeps only the low nibble, 0 to 15; for example 0x12 sends 2.
                    sendMessage(7, 0xF & recv[4]);
                }               
            }
        }
    }
    
    /**
     * Returns true only when cancel asked for the stop. In that case it closes everything itself.
     */
    private boolean checkExit()
    {
        if (this.running)
        {
            this.running = false;
            Logger.info(TAG_LOG, "BT recv thread exit!");
            closeStreams();
            return true;
        }
        
        return false;
    }

    private void closeStreams()
    {
        // Each closer nulls its field after closing, so a second call does nothing.
        closeInput();
        closeOutput();
        closeSocket();
    }

    private void closeInput()
    {
        try
        {
            if (this.inStream != null)
            {
                this.inStream.close();
                this.inStream = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void closeOutput()
    {
        try
        {
            if (this.outStream != null)
            {
                this.outStream.close();
                this.outStream = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void closeSocket()
    {
        try
        {
            if (this.socket != null)
            {
                this.socket.close();
                this.socket = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void cancel()
    {
        // run's catch block reads this flag to tell a requested stop from a failure.
        this.running = true;
        // Closing only the input is enough to make the blocked read in run throw; run then closes
        // the output and socket.
        closeInput();
    }

    /**
     * Writes and flushes the first length bytes. Returns false when the socket is not connected or
     * when any exception is thrown.
     */
    public boolean sendData(byte[] data, int length)
    {
        try
        {
            if (!this.socket.isConnected())
            {
                Logger.error(TAG_LOG, "send data, BT SPP disconnected!");
                return false;
            }
            
            this.outStream.write(data, 0, length);
            this.outStream.flush();

            Logger.debug(TAG_LOG, "send data ok!");
            
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(TAG_LOG, "send data exception!");
            return false;
        }
    }

    @Override
    public void run()
    {
        // 256 is a multiple of 16, and at most 15 bytes are kept, so each read always has room.
        byte[] buffer = new byte[256];
        int kept = 0;
        
        // Checked once. With no socket, or one that is not connected, the thread ends without
        // sending any message.
        if ((this.socket == null) || (!this.socket.isConnected()))
        {
            Logger.error(TAG_LOG, "mClient state illegal, BT recv thread exit!");
        }
        else
        {
            Logger.info(TAG_LOG, "BT recv thread running...");
            
            while (true)
            {
                int bytesRead;

                try
                {
                    // Reads into the space after the kept bytes, so a frame split across reads is
                    // rebuilt in place.
                    bytesRead = this.inStream.read(buffer, kept, buffer.length - kept);

                    // read returns -1 at end of stream. The streams are closed before message 4 is
                    // sent.
                    if (bytesRead <= 0)
                    {
                        Logger.info(TAG_LOG, "error occur, BT recv thread exit!");
                        closeStreams();
                        notifyHandler(4);
                        return;
                    }                    
                    
                    int length = kept + bytesRead;
                    parsePackets(buffer, length);
                    // A frame split across reads is completed by the next one.
                    kept = length % 16;
                    // For example, 20 bytes give kept 4, and bytes 16 to 19 move to 0 to 3. Under
                    // 16 bytes, kept equals length and the copy is onto itself.
                    System.arraycopy(buffer, length - kept, buffer, 0, kept);
                }
                catch (Exception e)
                {
                    // For a stop asked for through cancel, checkExit closes the streams and the
                    // loop breaks without a message. Otherwise message 4 reports the failure.
                    if (!checkExit())
                    {
                        Logger.info(TAG_LOG, e.getMessage() + ", BT recv thread exit!");
                        closeStreams();
                        notifyHandler(4);
                        return;
                    }
                    
                    break;
                }
            }
        }
    }
}
