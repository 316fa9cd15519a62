/*
 * Drives the first connection to the server, alternating between connection types 1 and 2. While
 * an attempt is in flight it installs itself as the server's callback and saves the previous one
 * in activeManager. Each failure callback restores that saved callback and then tries the other
 * type. When both types have failed, it waits 5 s and starts a new round, and it gives up after
 * three failed rounds by marking itself stopped and reporting an auth failure. start launches the
 * background thread, and stop clears the counters and the saved type.
 */
package unnamed;

class ServerInitialConnectionManager implements ConnectionCallback, Runnable {
   private ServerConnectionController server = null;
   private ConnectionCallback activeManager = null;
   /**
    * Counts rounds starting at 1; a round ends when both types have failed.
    */
   private int attemptCount = 1;
   private int retryDelay = 0;
   private boolean firstTypeTried = false;
   private boolean secondTypeTried = false;
   private boolean firstTypeTested = false;
   private boolean secondTypeTested = false;
   private boolean stopped = false;
   private boolean running = false;
   /**
    * -1 means no type has been chosen yet; beginConnection asks the server once and reuses that
    * answer for later rounds until stop clears it.
    */
   private int savedMode = -1;

   public ServerInitialConnectionManager(ServerConnectionController server) {
      this.server = server;
   }

   public void run() {
      try {
         if(!this.stopped && !this.server.isBusy()) {
            // running is set only here, so the failure handlers ignore callbacks until a started
            // thread has actually begun connecting.
            this.running = true;
            this.beginConnection();
         }
      } catch (OutOfMemoryError e) {
         AppController.logOutOfMemory(e, "ServerInitialConnectionManager");
      } catch (SecurityException e) {
         this.server.onError();
      } catch (Throwable e) {
         ErrorHandler.logThrowable(e, "ServerInitialConnectionManager.run()");
      }

   }

   /**
    * Restores the saved callback and clears round state without starting another attempt.
    */
   public void resetSession() {
      this.cancelConnection();
   }

   /**
    * The flag is ignored; any stop reported during an attempt counts as a failure of the current
    * type.
    */
   public void stop(boolean immediate) {
      this.checkConnection();
   }

   public void onIdle() {
      this.checkConnection();
   }

   /**
    * The test path keeps its own tested flags, so it does not touch the round counting done by
    * checkConnection.
    */
   public void switchServer() {
      this.checkTestConnection();
   }

   public void start() {
      this.stopped = false;
      (new Thread(this)).start();
   }

   public void stop() {
      this.stopped = true;
      this.running = false;
      this.retryDelay = 0;
      this.attemptCount = 1;
      this.savedMode = -1;
   }

   public void resetDelay() {
      this.retryDelay = 0;
   }

   private void beginConnection() {
      this.firstTypeTried = false;
      this.secondTypeTried = false;
      this.firstTypeTested = false;
      this.secondTypeTested = false;
      // retryDelay is 0 for the first round and 5000 ms after a fully failed round, so later
      // rounds start 5 s apart; an interrupted sleep is logged and the attempt proceeds.
      if(this.retryDelay > 0) {
         try {
            Thread.sleep((long)this.retryDelay);
         } catch (InterruptedException e) {
            ErrorHandler.logThrowable(e, "ServerInitialConnectionManager.beginConnection()");
         }
      }

      // Skips the attempt if another connection is already underway or up, or if stop was called
      // during the delay.
      if(this.running && !this.stopped && !this.server.isConnecting() && !this.server.isConnected()) {
         if(this.savedMode == -1) {
            this.savedMode = this.server.resolveConnectionType();
         }

         this.startConnection(this.savedMode);
      }

   }

   private void startConnection(int connectionType) {
      if(!this.stopped) {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            ErrorHandler.logThrowable(e, "ServerConnection.startConnection()");
         }

         // stop may arrive during the one-second pause, so the flag is checked again before
         // touching the server.
         if(this.stopped) {
            return;
         }

         this.server.setConnectionType(connectionType);
         this.server.onLoginFailed();
         // The current callback is saved before this object takes its place, so the failure
         // handlers can hand control back to it.
         this.activeManager = this.server.getCallback();
         this.server.setCallback(this);
         this.server.connect();
      }
   }

   private void cancelConnection() {
      if(!this.stopped) {
         this.firstTypeTried = false;
         this.secondTypeTried = false;
         this.attemptCount = 1;
         this.server.setCallback(this.activeManager);
         this.server.onReconnecting();
         this.retryDelay = 0;
      }
   }

   private void checkConnection() {
      if(!this.stopped && this.running) {
         this.server.setCallback(this.activeManager);
         this.server.onDisconnected();
         // Type 2 failing tries type 1, and any other type counts as type 1 and tries type 2.
         // Example: savedMode 1 fails, so firstTypeTried is set and type 2 starts; if type 2 then
         // fails, firstTypeTried is already set, so no new attempt starts and the round is over.
         switch(this.server.getConnectionType()) {
         case 2:
            this.secondTypeTried = true;
            if(!this.firstTypeTried) {
               this.startConnection(1);
            }
            break;
         default:
            this.firstTypeTried = true;
            if(!this.secondTypeTried) {
               this.startConnection(2);
            }
         }

         if(this.running && !this.stopped) {
            // Example: attemptCount goes 1 to 2 to 3 after the first two failed rounds, each
            // followed by a 5 s wait; the third failed round makes it 4, which ends the retries.
            if(this.firstTypeTried && this.secondTypeTried) {
               this.retryDelay = 5000;
               ++this.attemptCount;
               if(this.attemptCount > 3) {
                  this.attemptCount = 1;
                  this.retryDelay = 0;
                  this.running = false;
                  this.stopped = true;
                  this.server.onDisconnected();
                  this.server.onAuthFailed();
               } else {
                  if(AppController.getInstance() != null) {
                     AppController.getInstance().onConnecting();
                  }

                  // The next round runs on the caller's thread, including its 5 s sleep, and
                  // clears the tried flags first.
                  this.beginConnection();
               }
            }

         }
      }
   }

   private void checkTestConnection() {
      this.server.setCallback(this.activeManager);
      this.server.onDisconnected();
      switch(this.server.getConnectionType()) {
      case 2:
         this.secondTypeTested = true;
         if(!this.firstTypeTested) {
            this.startConnection(1);
         }
         break;
      default:
         this.firstTypeTested = true;
         if(!this.secondTypeTested) {
            this.startConnection(2);
         }
      }

      // Only when both types have failed the test is the stream reported closed; no retry round
      // follows on this path.
      if(this.firstTypeTested && this.secondTypeTested) {
         this.server.onStreamClosed();
      }

   }
}
