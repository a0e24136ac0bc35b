/*
 * Wraps the default Bluetooth adapter and runs a two-stage connection. connect starts a
 * ConnectThread that opens an RFCOMM socket; when that succeeds, the thread calls back into
 * connected, which replaces it with a ConnectedThread that reads incoming bytes. Both threads
 * reach back into this object's adapter, listener, uuid, receiveBuffer and connectThread fields,
 * so those fields are shared across threads. Outcomes go to the BluetoothListener set with
 * setListener, and received bytes collect in receiveBuffer for callers to read after
 * onDataAvailable. stopAll or stopThreads tears down whichever thread is active.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.util.Set;
import java.util.UUID;

class BluetoothManager 
{
    ConnectThread connectThread;
    private ConnectedThread connectedThread;
	public final int mode = STATE_CONNECTING;
	BluetoothAdapter adapter;
	BluetoothListener listener;
	UUID uuid;
	ResponseBuffer receiveBuffer = new ResponseBuffer();
	final String logTag = getClass().getSimpleName();

	// 定数
    /// <summary>
    /// 何もしていない状態
    /// </summary>
    public static final int STATE_NONE = 0;    
    /// <summary>
    /// ConnectThreadが稼働中でConnectedThreadに接続していない状態
    /// </summary>
    public static final int STATE_CONNECTING = 1; 
    /// <summary>
    /// ConnectedThreadが動作中で接続されている状態
    /// </summary>
    public static final int STATE_CONNECTED = 2;    
    public static final int STATE_ERROR = 3;

    public BluetoothManager()
    {
    	// getDefaultAdapter returns null on hardware without Bluetooth, so each method here that
    	// uses the adapter checks it first and then does nothing or returns false or null.
    	adapter = BluetoothAdapter.getDefaultAdapter();
    }
    
	/**
	 * Bluetoothデバイス情報を取得する
	 * @param address BluetoothデバイスのMACアドレス
	 */
    public BluetoothDevice getRemoteDevice(String address)
    {
    	BluetoothDevice device = null;
    	if(adapter != null)
    		device = adapter.getRemoteDevice(address);
    	return device;
    }
    
    public void stopAll()
    {
		if (adapter != null)
		{
			if(adapter.isDiscovering())
				adapter.cancelDiscovery();
		}
		stopThreads();
    }

    
	/**
	 * Bluetoothデバイスの有効化をリクエストする
	 * @param activity
	 */
	public void requestEnable(Activity activity) {
		// Bluetoothが使えない、または無効の場合
		if (adapter == null || !adapter.isEnabled()) {

			// Bluetooth機能有効化要求するアクティビティを呼び出すintentを宣言
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

			// アクティビティを起動 し、その結果を受け取るためにstartActivityForResultを呼び出す(後で Activity.onActivityResultを呼び出すため)
			activity.startActivityForResult(intent, 1);
		}
    }
	
	public synchronized void connect(BluetoothDevice device, DotrModel deviceModel, UUID uuid)
	{
		// uuid is stored on the manager rather than passed to the thread because the ConnectThread
		// constructor reads owner.uuid when it creates the socket, so it must be set before the
		// thread is built.
		this.uuid = uuid;
		// Cancelling any earlier attempt or live link first keeps at most one thread of either
		// kind; cancel closes that thread's socket, which makes a blocking connect or read on it
		// fail.
		if(connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}
		if(connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
		connectThread = new ConnectThread(this, device, deviceModel);
		connectThread.start();
	}
	
    /// <summary>
    /// ConnectThreadのスレッドから呼ばれる
    /// ConnectedThreadを作成・開始してリスナーに接続を通知する
    /// </summary>
    /// <param name="sock">connect完了したBluetoothSocket</param>
    /// <param name="device">接続先device</param>
	public synchronized void connected(BluetoothSocket sock,
			BluetoothDevice device)
	{
		// ConnectThread.run nulls connectThread before calling here, and that order matters:
		// cancelling it here would close the very socket passed in as sock.
		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
        connectedThread = new ConnectedThread(this, sock, device);

		// If the constructor could not get the streams it has already reported onConnectError, so
		// the thread is neither started nor announced; the unstarted instance stays in
		// connectedThread until the next connect or stopThreads.
		if (connectedThread.isConnected())
		{
			connectedThread.start();
			if(listener != null)
				listener.onConnected(device);
		}
	}

    /**
     * Failures, such as an invalid address that getRemoteDevice rejects, are printed and reported
     * to the listener as a connect error.
     */
    public void connectByAddress(String address, DotrModel deviceModel, UUID uuid)
    {
        // get the BLuetoothDevice object
        try
        {
            BluetoothDevice device = getRemoteDevice(address);
            // device is null only when there is no adapter, and then nothing happens and the
            // listener hears nothing.
            if (device != null)
            {
                connect(device, deviceModel, uuid);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (listener != null)
                listener.onConnectError(null, ex.getMessage());
        }
    }
	
	/**
	 * リスナーを設定する
	 * @param listener
	 */
	public void setListener(BluetoothListener listener)
	{
	    this.listener = listener;
	}

	/**
	 * Bluetoothによる送信を実行する
	 * @param data
	 */
	public void write(byte[] data)
	{
		// This first check is unsynchronized; the reference is then re-read under the lock because
		// connect, connected or stopThreads on another thread can replace or clear it.
		if(connectedThread != null)
	    {
	    	ConnectedThread r;
	        // Synchronize a copy of the ConnectedThread
	        synchronized (this)
	        {
	            r = connectedThread;
	        }
	        // Perform the write unsynchronized; the thread may have been stopped since the check.
	        if (r != null)
	            r.write(data);
	    }
	    else
	    {
	    	// The device is reported as null because no connection exists to name.
	    	if(listener != null)
	    		listener.onIoError(null, "[Bluetooth Socket] Write Fail : Bluetooth Thread is not running.");
	    }
	}
	
	/**
	 * Bluetoothの受信バッファへのアクセスを取得する
	 * @return バッファ
	 */
	final public ResponseBuffer getReceiveBuffer()
	{
		// The same buffer instance lives as long as the manager; ConnectedThread appends to it
		// from its own thread and clears it on construction and on cancel.
		return receiveBuffer;
	}
	
	/**
	 * Bluetoothの受信バッファの中身を空にする
	 */
	public void clearReceiveBuffer()
	{
		receiveBuffer.clear();
	}
	
	/**
	 * Bluetoothの有効状態を取得する
	 * @return Bluetooth有効なら true
	 */
	public boolean isEnabled()
	{
		if(adapter == null)
			return false;
		else
			return adapter.isEnabled();
	}
	
	/**
	 * 過去にペアリングしたデバイスの情報を取得する
	 * @return ペアリングされたデバイスの情報
	 */
	public Set<BluetoothDevice> getBondedDevices()
	{
		if(adapter != null)
			return adapter.getBondedDevices();
		else
			return null;
	}
	
	/**
	 * Bluetoothデバイスの探索を行う
	 */
	public void startDiscovery()
	{
		// Cancelling first restarts a scan that is already running instead of leaving it as it is.
		cancelDiscovery();
		if (adapter != null)
			adapter.startDiscovery();
	}
	
	/**
	 * Bluetoothデバイスの探索要求を取り消す
	 */
	public void cancelDiscovery()
	{
		if (adapter != null)
		{
			if(adapter.isDiscovering())
				adapter.cancelDiscovery();
		}
	}
	
	/**
	 * Synchronized with connect and connected so that no thread can be swapped in while these are
	 * being cancelled.
	 */
	public synchronized void stopThreads()
	{
	    if (connectThread != null)
	    {
	    	connectThread.cancel();
	    	connectThread = null;
	    }

	    if (connectedThread != null)
	    {
	    	connectedThread.cancel();
	    	connectedThread = null;
	    }
	}
}
