/*
 * Each run posts a TimeoutCheck to the owner's mainHandler, so the heartbeat countdown runs on
 * that handler's thread; decrement and step are only read by TimeoutCheck.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

class HeartbeatTask implements Runnable {
  final DotrReader owner;
  final int decrement;
  final int step;

  HeartbeatTask(DotrReader owner, int decrement, int step) {
    this.owner = owner;
    this.decrement = decrement;
    this.step = step;
  }

  @Override
  public void run() {
    owner.mainHandler.post(new TimeoutCheck(this));
  }
}
