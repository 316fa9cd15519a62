/*
 * Hands XML elements from any thread to a PacketListener on one worker thread, which the
 * constructor starts. enqueue appends to the shared Vector under its lock and wakes the worker.
 * The worker takes elements in FIFO order and calls onPacket outside the lock, so a slow listener
 * does not block producers. stop clears running and discards pending elements.
 */
package unnamed;

import java.util.Vector;

public class PacketDispatcher implements Runnable {
    private PacketListener stream = null;
    
    private Vector queue = null;
    
    private boolean running = false;
    
    private Thread thread = null;
    
    public PacketDispatcher(PacketListener stream) {
        queue = new Vector(30);
        
        running = true;            
            
        this.stream = stream;
        
        this.thread = new Thread(this);
        
        thread.start();
    }
    
    public void enqueue(XmlElement element) {
        synchronized (queue) {
            queue.addElement(element);
            queue.notify();
        }
        
    }
    
    public void disconnect() {
        stream.onDisconnect();
    }
    
    public void run() {
        try {
            Thread current = Thread.currentThread();
            XmlElement e = null;
            
            // The identity check makes run return at once on any thread but the one made in the
            // constructor. With an empty queue the worker wakes at least every 5 seconds to
            // recheck running.
            while (running && current.equals(thread)) {

                synchronized (queue) {
                    if (queue.size() > 0) {
                        e = (XmlElement) queue.elementAt(0);
                        queue.removeElementAt(0);
                    } else {
                        try {
                            if (queue.size() == 0) {
                                queue.wait(5000);
                            }
                        } catch (InterruptedException exception) {
                        }
                    }
                }
            
                if (e != null && stream != null) {
                    stream.onPacket(e);
                    e = null;
                }
            }
        } catch (OutOfMemoryError error) {
            AppController.logOutOfMemory(error, "JabberDataBlockDispatcher");
        }
    }
    
    public void stop() {
        running = false;

        synchronized (queue) {
            queue.removeAllElements();
            queue.notify();
        }
    }
}
