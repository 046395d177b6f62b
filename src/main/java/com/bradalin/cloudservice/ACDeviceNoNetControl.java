/*
 * Sends one encrypted message to a device on the local network over TCP and hands its single
 * reply, or an error, to a Handler. run does all the work on whatever thread runs it: it sets the
 * AES key on the message, connects to the device port, writes the message, waits for the reply,
 * decodes it and posts it as what 1, or posts what 0 with an ACException. The socket and streams
 * are closed on every path.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Message;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

public class ACDeviceNoNetControl implements Runnable{
    public static final String TAG = "ACDeviceNoNetControl";
    /**
     * Socket and streams are fields so the finally block can close whatever was opened before a
     * failure.
     */
    Socket socket =null;
    OutputStream outputStream =null;
    InputStream inputStream =null;
    private String ip;
    private ACMessage zMessage;
    private int TimeOut;
    private String aesKey;
    private Handler handler;

    /**
     * TimeOut is in milliseconds and bounds the connect, each read and the wait for the first
     * reply bytes; every path through run posts exactly one message to handler.
     */
    public ACDeviceNoNetControl(String aesKey,String ip,ACMessage zMessage,int TimeOut,Handler handler){
        this.aesKey = aesKey;
        this.ip = ip;
        this.zMessage =zMessage;
        this.TimeOut = TimeOut;
        this.handler =handler;
    }
    @Override
    public void run() {
        try{
            // Start time for the reply wait below, taken before connecting, so time spent
            // connecting counts against TimeOut.
            long timestamp = System.currentTimeMillis();
            // The key is set on the message before it is encoded below, and the same message
            // decodes the reply.
            zMessage.setAesKey(aesKey.getBytes());
            LogUtil.d(TAG,"connecting...");
            socket = new Socket();
            // A refused connection throws ConnectException, reported as LOCAL_DEVICE_OFFLINE.
            socket.connect(new InetSocketAddress(ip, ACDeviceLocalManager.DEVICE_PORT),TimeOut);
            socket.setSoTimeout(TimeOut);
            LogUtil.d(TAG,"sending...");
            outputStream = socket.getOutputStream();
            outputStream.write(zMessage.getTCPBytes());
            outputStream.flush();
            LogUtil.d(TAG,"receiving...");
            // The loop does not block: on each pass it checks available() and the elapsed time
            // until reply bytes arrive or TimeOut has passed.
            while(true)
            {
                inputStream = socket.getInputStream();
                int length = inputStream.available();
                if (length >= 4){
                    LogUtil.d(TAG,"receive length:"+length);
                    // The reply may come in several segments: read its head, then the whole payload.
                    DataInputStream in = new DataInputStream(inputStream);
                    byte[] bytes = new byte[ACMessageHead.SIZE];
                    in.readFully(bytes);
                    // Grows the buffer, zero-filled, to the head plus the payload length named in
                    // the head, so a payload length of 48 adds 48 bytes; readFully then waits,
                    // within the socket timeout, until all of them arrive, or throws EOFException
                    // if the stream ends first.
                    bytes = Arrays.copyOf(bytes, ACMessageHead.SIZE + ACMessageHead.getZMessageHead(bytes).getPayloadLength());
                    in.readFully(bytes, ACMessageHead.SIZE, bytes.length - ACMessageHead.SIZE);
                    LogUtil.d(TAG,ACMessage.byteToHexString(bytes));
                    // A decrypt failure raising IllegalBlockSizeException is reported as
                    // INVALID_PAYLOAD.
                    ACMessage zMsg =  zMessage.getTCPZMessage(bytes);
                    Message msg = handler.obtainMessage();
                    msg.what =1;
                    msg.obj = zMsg;
                    handler.sendMessage(msg);
                    break;
                }
                if ((System.currentTimeMillis()- timestamp) > TimeOut){
                    throw new SocketTimeoutException();
                }
            } 
        }
        
        catch (SocketTimeoutException e){
            LogUtil.d(TAG,"timeout:"+e.toString());
            Message msg = handler.obtainMessage();
            msg.what =0;
            msg.obj =new ACException(ACException.TIMEOUT,"timeout");
            handler.sendMessage(msg);
        }
        catch (IllegalBlockSizeException e)
        {
            LogUtil.d(TAG,"error:"+e.toString());
            Message msg = handler.obtainMessage();
            msg.what =0;
            msg.obj =new ACException(ACException.INVALID_PAYLOAD,"decrypt exception");
            handler.sendMessage(msg);
        }
        catch (ConnectException e){
            LogUtil.d(TAG,"error:"+e.toString());
            Message msg = handler.obtainMessage();
            msg.what =0;
            msg.obj =new ACException(ACException.LOCAL_DEVICE_OFFLINE,"local device offline");
            handler.sendMessage(msg);
        }
        catch (Exception e){
            LogUtil.d(TAG,"error:"+e.toString());
            Message msg = handler.obtainMessage();
            msg.what =0;
            msg.obj =new ACException(ACException.INTERNAL_ERROR,e.toString());
            handler.sendMessage(msg);
        }
        
        finally
        {
            // Closing errors are only printed; the handler has already received its message.
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }

                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }
    
    

}
