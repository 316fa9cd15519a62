/*
 * Keeps an idle TCP link alive. A separate thread wakes every second, and once 270 s have passed
 * since the last recorded activity it writes a single space on the handler's connection. If there
 * is no connection it reports a stop to the server's callback instead, and if the write throws it
 * stops the server. The handler calls touch after each send, so steady traffic keeps the
 * keep-alive from firing.
 */
package unnamed;

class ConnectionWatchdog extends Thread {
   private boolean stopped;
   private long lastActivity;
   private Thread watchThread;
   private final TCPConnectionHandler handler;

   ConnectionWatchdog(TCPConnectionHandler handler) {
      this.handler = handler;
      this.stopped = false;
      this.lastActivity = 0L;
      this.watchThread = null;
   }

   public void restartWatch() {
      this.stopped = false;
      // Each restart creates a new thread over this same object; run keeps looping only while it
      // is the thread stored here, so an older thread still sleeping exits at its next check
      // instead of running beside the new one.
      this.watchThread = new Thread(this);
      this.watchThread.start();
   }

   public void stopWatch() {
      this.stopped = true;
      // Clearing the stored thread ends the loop even if a later restartWatch resets stopped
      // before the old thread wakes.
      this.watchThread = null;
   }

   public void touch() {
      this.lastActivity = System.currentTimeMillis();
   }

   public void run() {
      Thread current = Thread.currentThread();

      try {
         while(!this.stopped && current == this.watchThread) {
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {
            }

            // after 270 s without traffic, send a keep-alive
            long now = System.currentTimeMillis();
            // lastActivity starts at 0, so if touch was never called the first check fires after
            // about one second.
            if(now - this.lastActivity >= 270000L) {
               this.checkTimeout();
               // Touching after the check restarts the 270 s window, so at most one keep-alive
               // goes out per window even when nothing else is sent.
               this.touch();
            }
         }
      } catch (OutOfMemoryError e) {
         AppController.logOutOfMemory(e, "TCPConnectionHandler.2");
      }

   }

   private void checkTimeout() {
      try {
         if(this.handler.tcpConnection == null) {
            this.handler.server.getCallback().stop(false);
            return;
         }

         this.handler.tcpConnection.write(" ");
      } catch (Exception e) {
         this.handler.server.stop(false);
      }

   }
}
