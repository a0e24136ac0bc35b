/*
 * Opens an RFCOMM socket to one device on a background thread and hands it to its
 * BluetoothManager. The constructor creates the socket from the manager's uuid and reports any
 * failure to the listener. run cancels discovery, blocks in connect, then clears
 * owner.connectThread and calls owner.connected so the manager can start a ConnectedThread. cancel
 * closes the socket, which is how the manager aborts a pending connect.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 接続クラス
 * 別スレッド
 * 
 *
 */
class ConnectThread extends Thread
{
	final BluetoothManager owner;
	private final BluetoothSocket socket;
	private final BluetoothDevice device;
	private DotrModel deviceModel;
	private String tag;

    /**
     * 接続準備
     * @param owner
     * @param device
     * @param deviceModel
     */
	public ConnectThread(BluetoothManager owner, BluetoothDevice device, DotrModel deviceModel)
	{
		// Use a temporary object that is later assigned to socket, because
        // socket is final
        BluetoothSocket tmp = null;
        this.owner = owner;
        this.device = device;
        this.deviceModel = deviceModel;
        // nullチェック
        if (this.device != null)
        {
            try
            {
                // isInsecure stays false for every other model, and also for these models when the
                // device's runtime class declares no method of that name; getDeclaredMethods lists
                // only methods declared on that class itself, not inherited ones.
                boolean isInsecure = false;
                // DOTR-900/910/920はInsecure接続のメソッドがあればそれを使う
                if (deviceModel == DotrModel.DOTR900
                    || deviceModel == DotrModel.DOTR910
                    || deviceModel == DotrModel.DOTR920 )
                {
                    Method[] methods = this.device.getClass().getDeclaredMethods();
                    for (Method m : methods)
                    {
                        if (m.getName().equals("createInsecureRfcommSocketToServiceRecord"))
                            isInsecure = true;
                    }
                }
	            if(isInsecure)
	            {   // Insecure接続用
	                tmp = this.device.createInsecureRfcommSocketToServiceRecord(owner.uuid);
	            }
				else
                {   // 通常の接続用
                    tmp = this.device.createRfcommSocketToServiceRecord(owner.uuid);
                }
            }
            catch (Exception e)
            {
            	// On failure tmp stays null, so socket becomes null and run later reports a second
            	// error with code 1004.
            	if(owner.listener != null)
            		owner.listener.onConnectError(this.device, e.getMessage()+"(1001)");
            }
            this.socket = tmp;
		}
		else
		{
			// A null device gives a null socket, so run also reports onConnectError with code 1004
			// when the thread starts.
			this.socket = null;
			if(owner.listener != null)
			{
				owner.listener.onConnectError(null, "BluetoothDevice is null.(1001)");
			}
		}
	}
	
	/**
	 * 接続をキャンセルする
	 */
	public void cancel()
	{
        try
        {
        	if (socket != null)
        		socket.close();
        }
        catch (IOException e)
        {
        	e.getStackTrace();
        	Log.e("R900Manager", "ConnectThread.cancel: "+e.getMessage());
        }
    }

	public void run()
	{
        // Cancel discovery because it will slow down the connection
        if(owner.adapter != null)
        {
        	if (owner.adapter.isDiscovering())
        	{
		        owner.adapter.cancelDiscovery();
		    }
        }

        if(socket != null)
        {
	        // Make a connection to the BluetoothSocket
	        try {
	            // This is a blocking call and will only return on a
	            // successful connection or an exception
	            socket.connect();
	        }
	        catch (IOException e)
	        {
	            // Closing the socket releases it after a failed connect; when cancel has already
	            // closed it, connect also ends here with an IOException and the listener still
	            // gets a 1003 error.
	            try
	            {
	                socket.close();
	                if(owner.listener != null)
	                	owner.listener.onConnectError(device, e.getMessage()+"(1003)");
	            }
	            catch (IOException e2)
	            {
	            	e2.getStackTrace();
	                if(owner.listener != null)
	                	owner.listener.onConnectError(device, e2.getMessage()+"(1003)");
	            }
	            // Clearing connectThread lets a later connect start fresh, and the thread then
	            // ends without calling connected.
	            owner.connectThread = null;
	            // コネクション途中でアウト
	            return;
	        }

	        // Reset the ConnectThread because we're done
	        synchronized (owner)
	        {
	        	// connectThread must be null before connected runs, because connected cancels a
	        	// non-null connectThread and that would close this socket.
	        	owner.connectThread = null;
	        }
	        // Start the connected thread
	        owner.connected(socket, device);
        }
        else if(owner.listener != null)
        {
        	owner.listener.onConnectError(device, "BluetoothSocket is null.(1004)");
        }
    }
}
