/*
 * Probes connection types one and two in turn on a background thread. Each type's state is 0
 * before it is tried and 1 while its probe is in flight. A type moves to 2 after resetSession,
 * which reports true, or to 3 after a stop, idle or switchServer callback. After such a failure
 * the other type is started if still untried, and false is reported once both have failed. While a
 * probe is in flight this object is the server's callback, and startWith must run first since it
 * sets the server.
 */
package unnamed;

class ServerTestConnectionManager implements ConnectionCallback, Runnable {
   private int type1Started = 0;
   private int type2Started = 0;
   /**
    * Never reassigned, so run always probes type 1 first.
    */
   private int nextType = 1;
   private ConnectionCallback activeManager = null;
   private ServerConnectionController server = null;

   public void startWith(ServerConnectionController server) {
      this.server = server;
      (new Thread(this)).start();
   }

   public void run() {
      try {
         this.connectType(this.nextType);
      } catch (OutOfMemoryError e) {
         AppController.logOutOfMemory(e, "ServerTestConnectionManager");
      } catch (SecurityException e) {
         this.server.onError();
      } catch (Throwable e) {
         ErrorHandler.logThrowable(e, "ServerConnection.TestConnectionThread.run()");
      }

   }

   public void resetSession() {
      // Callbacks are ignored unless some probe is in flight, that is in state 1.
      if(this.type1Started == 1 || this.type2Started == 1) {
         this.finishType();
      }

   }

   public void stop(boolean immediate) {
      if(this.type1Started == 1 || this.type2Started == 1) {
         this.retryType();
      }

   }

   public void onIdle() {
      if(this.type1Started == 1 || this.type2Started == 1) {
         this.retryType();
      }

   }

   public void switchServer() {
      if(this.type1Started == 1 || this.type2Started == 1) {
         this.retryType();
      }

   }

   private void connectType(int connectionType) {
      // A type already past state 0 keeps its state, so probing it again does not mark it in
      // flight.
      if(connectionType == 1 && this.type1Started == 0) {
         this.type1Started = 1;
      }

      if(connectionType == 2 && this.type2Started == 0) {
         this.type2Started = 1;
      }

      this.activeManager = this.server.getCallback();
      this.server.setCallback(this);
      this.server.setConnectionType(connectionType);
      this.server.onConnected();
      this.server.connect();
   }

   private void finishType() {
      this.server.setCallback(this.activeManager);
      this.server.resetConnection();
      // Type 1 is checked first, so if both were in flight only type 1 is marked.
      if(this.type1Started == 1) {
         this.type1Started = 2;
      } else {
         if(this.type2Started == 1) {
            this.type2Started = 2;
         }

      }
      this.server.notifyConnectionState(true);
   }

   private void retryType() {
      this.server.setCallback(this.activeManager);
      this.server.resetConnection();
      if(this.type1Started == 1) {
         this.type1Started = 3;
         if(this.type2Started == 0) {
            this.connectType(2);
         }
      } else if(this.type2Started == 1) {
         this.type2Started = 3;
         if(this.type1Started == 0) {
            this.connectType(1);
         }
      }

      // Example: type 1 fails and becomes 3 while type 2 is still 0, so type 2 starts and becomes
      // 1; if type 2 then fails it becomes 3 and false is reported, while if resetSession arrives
      // instead, finishType reports true.
      if(this.type1Started == 3 && this.type2Started == 3) {
         this.server.notifyConnectionState(false);
      }

   }
}
