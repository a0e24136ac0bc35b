package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks may arrive on ConnectThread, ConnectedThread or the caller's thread rather than the UI
 * thread. The device argument may be null, for example when write() finds no connection.
 */
interface BluetoothListener
{

	/** 
	 * 接続完了時に呼ばれる
	 * @param device 接続先デバイス
	 */
	void onConnected(BluetoothDevice device);

	/** 
	 * 何からのエラーで接続に失敗したとき呼ばれる
	 * @param device 接続先デバイス
	 * @param message エラーメッセージ
	 */
	void onConnectError(BluetoothDevice device, String message);

	/** 
	 * 接続が切れたとき呼ばれる
	 * @param device 接続先デバイス
	 */
	void onDisconnected(BluetoothDevice device);

	/** 
	 * データ受信待機中、受信データが有る場合に受信データを読み込むBluetoothManagerからのコールバック
	 */
	void onDataAvailable();

	/** 
	 * データを送ったときに呼ばれる
	 * @param data 送信データ
	 */
	void onDataSent(byte[] data);

	/**
	 * Bluetoothの入出力エラーで呼ばれる
	 * @param device 
	 * @param message エラーメッセージ
	 */
	void onIoError(BluetoothDevice device, String message);
}
