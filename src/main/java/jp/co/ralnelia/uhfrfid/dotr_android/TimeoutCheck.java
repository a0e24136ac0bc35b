/*
 * Counts owner.currentPeriod down by the task's decrement on each heartbeat. While time remains,
 * it sends Online with the task's step. At zero or below, it stops the scheduler, sets
 * HEARTBEAT_TIMEOUT and posts MSG_LINK_LOST.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

class TimeoutCheck implements Runnable {
  final HeartbeatTask task;

  TimeoutCheck(HeartbeatTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // Example: with currentPeriod 10 and decrement 3, the value goes 7, 4, 1, then -2. The fourth
    // run therefore times out, and the first three each send Online.
    task.owner.currentPeriod -= task.decrement;
    if (task.owner.currentPeriod <= 0) {
      // MSG_LINK_LOST makes EventHandler mark the link lost.
      task.owner.stopScheduler();
      task.owner.setState(ReaderState.HEARTBEAT_TIMEOUT);
      task.owner.handler.sendEmptyMessage(DotrReader.MSG_LINK_LOST);
      return;
    }
    if (task.owner.commandSender != null) {
      task.owner.commandSender.setOnline(task.step);
    }
  }
}
