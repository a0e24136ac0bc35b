/*
 * Implements each listener callback it overrides by appending one line to events: the callback
 * name, then each argument after a space, or the name alone when there are none. The tests read
 * this list while callbacks add to it, possibly from other threads, which is why it is a
 * copy-on-write list.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each listener event as one line, e.g. "onInventoryEPC 3000e200...". */
public class EventLog implements OnDotrEventListener {
    public final List<String> events = new CopyOnWriteArrayList<>();

    protected void record(String event) {
        events.add(event);
    }

    @Override
    public void onConnected() {
        record("onConnected");
    }

    @Override
    public void onDisconnected() {
        record("onDisconnected");
    }

    @Override
    public void onLinkLost() {
        record("onLinkLost");
    }

    @Override
    public void onScanCode(String barcode) {
        record("onScanCode " + barcode);
    }

    @Override
    public void onInventoryEPC(String epcData) {
        record("onInventoryEPC " + epcData);
    }

    @Override
    public void onReadTagData(String epc, String tagData) {
        record("onReadTagData " + epc + " " + tagData);
    }

    @Override
    public void onWriteTagData(String epc) {
        record("onWriteTagData " + epc);
    }

    @Override
    public void onUploadTagData(String tagList) {
        record("onUploadTagData " + tagList);
    }

    @Override
    public void onTagMemoryLocked(String epcData) {
        record("onTagMemoryLocked " + epcData);
    }

    @Override
    public void onTriggerChaned(boolean pulled) {
        record("onTriggerChaned " + pulled);
    }

    @Override
    public void onScanTriggerChanged(boolean pulled) {
        record("onScanTriggerChanged " + pulled);
    }
}
