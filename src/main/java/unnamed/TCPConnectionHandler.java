/*
 * Owns the single TCP link to the server. connect opens a TcpConnection and starts a worker thread
 * that drains a queue of XML elements onto it, while a ConnectionWatchdog sends keep-alives when
 * nothing is sent. Callers add elements from any thread under the queue's monitor, which also
 * wakes the worker. Failures are reported through the server's current callback, and an element
 * whose send threw goes back to the server. One instance is shared through getInstance.
 */
package unnamed;

import java.util.Vector;

class TCPConnectionHandler implements Runnable {
   ServerConnectionController server = null;
   private ConnectionWatchdog watchdog = null;
   TcpConnection tcpConnection = null;
   private Vector outgoingQueue = null;
   private Thread workerThread = null;
   private boolean running = true;
   private static TCPConnectionHandler instance = null;

   private TCPConnectionHandler(ServerConnectionController server) {
      this.server = server;
      this.watchdog = new ConnectionWatchdog(this);
   }

   /**
    * Later calls return the first instance and ignore their argument.
    */
   public static TCPConnectionHandler getInstance(ServerConnectionController server) {
      if(instance == null) {
         instance = new TCPConnectionHandler(server);
      }

      return instance;
   }

   void connect(String host, int port) {
      try {
         if(this.tcpConnection != null) {
            // Closing the existing link first clears running, which stops the old worker.
            this.disconnect();
         }

         this.outgoingQueue = new Vector();
         this.tcpConnection = new TcpConnection(host, port, this.server);
         this.running = true;
         // The new thread replaces workerThread, so any older worker still looping sees it is no
         // longer the stored thread and exits.
         this.workerThread = new Thread(this);
         this.workerThread.start();
      } catch (Throwable e) {
         // SecurityException is rethrown as a new instance; other failures are reported as onIdle,
         // which the connection managers treat as a failed attempt.
         if(e instanceof SecurityException) {
            throw new SecurityException();
         } else {
            ErrorHandler.logThrowable(e, "TCPConnectionHandler.connect()");
            this.server.getCallback().onIdle();
         }
      }
   }

   void enqueue(XmlElement element) {
      synchronized(this.outgoingQueue) {
         this.outgoingQueue.addElement(element);
         // Wakes the worker from its 100 ms wait so the element is sent without waiting out the
         // timeout.
         this.outgoingQueue.notify();
      }
   }

   void restart() {
      try {
         if(this.tcpConnection != null) {
            this.tcpConnection.restart();
         }
      } catch (Throwable e) {
         ErrorHandler.logThrowable(e, "TCPConnectionHandler.restartConnection()");
         this.server.getCallback().onIdle();
      }
   }

   void startWatchdog() {
      this.watchdog.restartWatch();
   }

   void resetWatchdog() {
      this.watchdog.touch();
   }

   boolean isRunning() {
      return this.running;
   }

   void disconnect() {
      this.watchdog.stopWatch();
      if(this.outgoingQueue != null) {
         synchronized(this.outgoingQueue) {
            // Queued elements are dropped, and notify wakes the worker so it sees running cleared
            // without waiting out its timeout.
            this.outgoingQueue.removeAllElements();
            this.outgoingQueue.notify();
         }
      }

      this.running = false;
      if(this.tcpConnection != null) {
         this.tcpConnection.close();
         this.tcpConnection = null;
      }

   }

   public void run() {
      XmlElement pending = null;
      Thread current = Thread.currentThread();

      try {
         while(this.running && current.equals(this.workerThread)) {
            synchronized(this.outgoingQueue) {
               if(this.outgoingQueue.size() > 0) {
                  pending = (XmlElement)this.outgoingQueue.elementAt(0);
                  this.outgoingQueue.removeElementAt(0);
               } else {
                  // The wait lasts at most 100 ms, so the loop rechecks running and workerThread
                  // at least that often.
                  this.outgoingQueue.wait(100L);
               }

               if(pending != null && this.tcpConnection != null) {
                  // The send happens while holding the queue's lock, so enqueue blocks until it
                  // finishes.
                  this.tcpConnection.send(pending);
                  pending = null;
                  // Each successful send resets the watchdog's idle timer.
                  this.watchdog.touch();
               }
            }
         }
      } catch (OutOfMemoryError e) {
         AppController.logOutOfMemory(e, "TCPConnectionHandler.1");
      } catch (Throwable e) {
         ErrorHandler.logThrowable(e, "TCPConnectionHandler.run()");
         // hand the unsent element back to the controller
         if(pending != null) {
            // pending is still set only if the send threw, so that element is returned to the
            // server to be sent later.
            this.server.enqueue(pending);
         }

         // stop(false) on the current callback lets the active connection manager handle the
         // broken link.
         this.server.getCallback().stop(false);
      } finally {
         // Cleared only if this is still the current worker, so a newer worker started by connect
         // keeps its slot.
         if(current.equals(this.workerThread)) {
            this.workerThread = null;
         }
      }

   }
}
