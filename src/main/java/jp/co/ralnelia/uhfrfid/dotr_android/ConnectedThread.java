/*
 * Owns a connected socket. The constructor clears the shared receive buffer and opens both
 * streams; run polls the input stream and appends each chunk to owner.receiveBuffer before calling
 * onDataAvailable, while write sends on the caller's thread. The running flag, set only if both
 * streams opened, drives both isConnected and the read loop, and cancel clears it and closes the
 * streams and socket to end the loop.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 接続完了後処理クラス
 * 別スレッド
 * 
 *
 */
class ConnectedThread extends Thread
{
	final BluetoothManager owner;
	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private boolean running;
	private final BluetoothDevice device;

	/**
	 * Bluetooth接続を受け入れる
	 * @param owner 
	 * @param socket 接続済みソケット
	 * @param device 繋げたBluetoothデバイス
	 */
	public ConnectedThread(BluetoothManager owner, BluetoothSocket socket, BluetoothDevice device)
	{
		this.owner = owner;

		this.socket = socket;
		this.device = device;

		// Clearing here drops bytes left from a previous link before any new data arrives.
		owner.receiveBuffer.clear();

		running = false;
		
		// Get the BluetoothSocket input and output streams
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		try
		{
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
			running = true;
		}
		catch (IOException e)
		{
		    if(owner.listener != null)
		    	owner.listener.onConnectError(this.device, e.getMessage()+"(1005)");
		    running = false;
		}
		inputStream = tmpIn;
		outputStream = tmpOut;
	}
	
	/**
	 * Bluetooth経由で送信する
	 * @param buffer 送信データ
	 */
	public void write(byte[] buffer)
	{
		try
		{
			// Runs on the caller's thread, alongside the read loop; onDataSent fires only after
			// flush returns.
			outputStream.write(buffer);
			outputStream.flush();
			if(owner.listener != null)
				owner.listener.onDataSent(buffer);
		}
		catch (IOException e)
		{
		    if(owner.listener != null)
		    	owner.listener.onIoError(device, "[Bluetooth Socket] Write Fail : "+e.getMessage());
		}
	}
	
	/**
	 * Bluetooth接続状態を取得する
	 * @return 接続良好なら true
	 */
	public boolean isConnected()
	{
		return running;
	}
	
	/**
	 * Bluetooth接続をキャンセルする
	 */
	public void cancel()
	{
		// Clearing running first stops the loop at its next check, and closing the input stream
		// also breaks a pending read with an IOException.
		running = false;
		try
		{
            owner.receiveBuffer.clear();
            outputStream.flush();
			outputStream.close();
			inputStream.close();
			socket.close();
		}
		catch (IOException e)
		{
			e.getStackTrace();
			// A broken link can fail the flush; the socket is still closed, which closes its streams.
			try
			{
				socket.close();
			}
			catch (IOException e2)
			{
				e2.getStackTrace();
			}
		}
	}

	/**
	 * 受信データを受信バッファに溜め、リスナーに通知する
	 */
	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				// Polling available with a 100 ms sleep keeps the loop checking running. length
				// tells append how many of the 1024 bytes are valid, so a 300-byte read appends
				// exactly 300.
				if (inputStream.available() > 0)
				{
					byte[] buffer = new byte[1024];
					int length = inputStream.read(buffer);
					owner.receiveBuffer.append(buffer, length);
					if(owner.listener != null)
						owner.listener.onDataAvailable();
					// continue skips the sleep, so data arriving back to back is drained without
					// delay.
					continue;
				}
				// 受信データが無ければ少し待つ
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.getStackTrace();
					Log.e(owner.logTag, "[ERROR]" + e.getMessage());
				}
			}
			catch (IOException e)
			{
				// A read failure whose message is exactly "Operation Canceled" ends the loop
				// silently; any other failure is reported to the listener before the loop ends.
				if (!"Operation Canceled".equals(e.getMessage()) && owner.listener != null)
					owner.listener.onIoError(device, "[Bluetooth Socket] Read Fail : " + e.getMessage());
				break;
			}
		}
	}
}
