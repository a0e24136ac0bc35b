/*
 * Runs on this handler's thread and turns DotrReader message codes into listener callbacks. Each
 * callback is skipped when no eventListener is set. MSG_RETRY pings the reader. MSG_LINK_LOST
 * tears down the connection state before it reports the loss. The two trigger pairs map to
 * onTriggerChaned and onScanTriggerChanged, with true for on and false for off.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.os.Handler;
import android.os.Message;

/**
 * Dispatches DotrReader's MSG_* messages on this handler's thread. Other codes are ignored.
 */
class EventHandler extends Handler {
  final DotrReader owner;

  EventHandler(DotrReader owner) {
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case DotrReader.MSG_DISCONNECTED:
        if (owner.eventListener != null) {
          owner.eventListener.onDisconnected();
        }
        break;
      case DotrReader.MSG_RETRY:
        // There is no null check, so commandSender must be set when MSG_RETRY arrives.
        owner.commandSender.ping();
        break;
      case DotrReader.MSG_TRIGGER_ON:
        if (owner.eventListener != null) {
          owner.eventListener.onTriggerChaned(true);
        }
        break;
      case DotrReader.MSG_TRIGGER_OFF:
        if (owner.eventListener != null) {
          owner.eventListener.onTriggerChaned(false);
        }
        break;
      case DotrReader.MSG_LINK_LOST:
        // The scheduler is stopped, connected is cleared and the sender is reset before onLinkLost
        // runs. As a result, the listener already sees the reader as disconnected when it is
        // called.
        owner.stopScheduler();
        owner.connected = false;
        owner.resetSender();
        if (owner.eventListener != null) {
          owner.eventListener.onLinkLost();
        }
        break;
      case DotrReader.MSG_TRIGGER_ALT_ON:
        if (owner.eventListener != null) {
          owner.eventListener.onScanTriggerChanged(true);
        }
        break;
      case DotrReader.MSG_TRIGGER_ALT_OFF:
        if (owner.eventListener != null) {
          owner.eventListener.onScanTriggerChanged(false);
        }
        break;
      default:
        break;
    }
  }
}
