/*
 * Bridges Bluetooth session callbacks to the owning DotrReader. Incoming data is drained line by
 * line into processIncomingLine. Connect success or failure sets the reader state and wakes a
 * thread waiting on owner.lock. I/O errors only set the aborted flag, and a disconnect resets the
 * sender's threads.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;

class ListenerAdapter implements BluetoothListener {
  final DotrReader owner;

  ListenerAdapter(DotrReader reader) {
    this.owner = reader;
  }

  @Override
  public void onDataSent(byte[] data) {
    // NOP
  }

  @Override
  public void onDataAvailable() {
    if (owner.commandSender == null) {
      return;
    }

    ResponseBuffer buffer = owner.commandSender.getResponseReader();
    while (true) {
      String p = buffer.readLine();
      if (p == null) {
        return;
      }
      owner.processIncomingLine(p);
    }
  }

  @Override
  public void onConnected(BluetoothDevice device) {
    owner.device = device;
    owner.setState(ReaderState.BT_CONNECT);
    // The state is set before notify. A thread woken from owner.lock therefore reads BT_CONNECT,
    // or NONE after a connect error.
    synchronized (owner.lock) {
      owner.lock.notify();
    }
  }

  @Override
  public void onConnectError(BluetoothDevice device, String message) {
    owner.setState(ReaderState.NONE);
    synchronized (owner.lock) {
      owner.lock.notify();
    }
  }

  @Override
  public void onIoError(BluetoothDevice device, String message) {
    owner.aborted = true;
  }

  @Override
  public void onDisconnected(BluetoothDevice device) {
    owner.commandSender.reset();
  }
}
