package jp.co.ralnelia.uhfrfid.dotr_android;

import android.os.Handler;
import android.os.Message;

/**
 * Dispatches DotrReader events on this handler's thread. Codes other than 2–8 are ignored.
 */
class EventHandler extends Handler {
  final DotrReader owner;

  EventHandler(DotrReader owner) {
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 2:
        if (owner.eventListener != null) {
          owner.eventListener.onDisconnected();
        }
        break;
      case 3:
        // There is no null check, so commandSender must be set when message 3 arrives.
        owner.commandSender.ping();
        break;
      case 4:
        if (owner.eventListener != null) {
          owner.eventListener.onTriggerChaned(true);
        }
        break;
      case 5:
        if (owner.eventListener != null) {
          owner.eventListener.onTriggerChaned(false);
        }
        break;
      case 6:
        // The scheduler is stopped, the connection marked down and the sender reset before
        // onLinkLost, so the listener sees a disconnected reader. TimeoutCheck sends this message.
        owner.stopScheduler();
        owner.connected = false;
        owner.resetSender();
        if (owner.eventListener != null) {
          owner.eventListener.onLinkLost();
        }
        break;
      case 7:
        if (owner.eventListener != null) {
          owner.eventListener.onScanTriggerChanged(true);
        }
        break;
      case 8:
        if (owner.eventListener != null) {
          owner.eventListener.onScanTriggerChanged(false);
        }
        break;
      default:
        break;
    }
  }
}
