/*
 * Keeps a FIFO of objects behind one lock: enqueue adds at the tail, and poll removes from the
 * head or returns null when the queue is empty. Each call is atomic on its own, but isEmpty
 * followed by poll is not.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import java.util.LinkedList;

/**
 * Messageキュー
 *
 */
class MessageQueue
{
	LinkedList items = new LinkedList();

    public synchronized void enqueue(Object item)
    {
        items.add(item);
    }

    public synchronized boolean isEmpty()
    {
        return items.isEmpty();
    }

    public synchronized Object poll()
    {
        return items.poll();
    }

    public synchronized boolean contains(Object item)
    {
        return items.contains(item);
    }


    public synchronized void clear()
    {
        items.clear();
    }

    public synchronized int size()
    {
        return items.size();
    }
}
