/*
 * Reconnects after a lost connection, choosing a connection type per attempt and waiting a
 * randomized exponential backoff before each try. Like the initial manager, it installs itself as
 * the server's callback while connecting and restores the saved one on each result. stop and
 * onIdle lead to tryReconnect, switchServer to verifyConnection, and resetSession clears the
 * counters. With the network flag up, each type gets up to five retries before switching to the
 * other. After more than ten retries overall it stops running, asks the server to switch transport
 * and shows state 7.
 */
package unnamed;

import java.util.Random;

class ServerReconnectionManager implements ConnectionCallback, Runnable {
   private ServerConnectionController server = null;
   private ConnectionCallback activeManager = null;
   private int attemptCount = 0;
   /**
    * Per-type retry counters; while networkUp is true they also set the backoff exponent for that
    * type.
    */
   private int typeOneCount = 0;
   private int typeTwoCount = 0;
   private int retryDelay = 0;
   private boolean firstTypeTried = false;
   private boolean secondTypeTried = false;
   private boolean stopped = false;
   private boolean running = false;
   /**
    * Read once per run from SessionController; while false, every failure switches type and the
    * backoff grows with the overall attemptCount instead.
    */
   private boolean networkUp = false;
   private int savedMode = -1;
   Random random;

   public ServerReconnectionManager(ServerConnectionController server) {
      this.server = server;
   }

   public void run() {
      try {
         if(!this.stopped && !this.server.isConnecting() && !this.server.isConnected()) {
            this.running = true;
            this.networkUp = SessionController.connectedFlag();
            // savedMode is -1 on the first run, so beginReconnection asks the server for a type
            // and keeps it until stop or resetState clears it.
            this.beginReconnection(this.savedMode, true);
         }
      } catch (OutOfMemoryError e) {
         AppController.logOutOfMemory(e, "ServerReconnectionManager");
      } catch (SecurityException e) {
         this.server.onError();
      } catch (Throwable e) {
         ErrorHandler.logThrowable(e, "ServerConnection.ReconnectionThread.run()");
      }

   }

   public void resetSession() {
      this.resetState();
   }

   public void stop(boolean immediate) {
      this.tryReconnect();
   }

   public void onIdle() {
      this.tryReconnect();
   }

   public void switchServer() {
      this.verifyConnection();
   }

   public void start() {
      this.stopped = false;
      (new Thread(this)).start();
   }

   public void stop() {
      this.stopped = true;
      this.running = false;
      this.retryDelay = 0;
      this.attemptCount = 0;
      this.savedMode = -1;
      this.typeOneCount = 0;
      this.typeTwoCount = 0;
   }

   public void resetDelay() {
      this.retryDelay = 0;
   }

   /**
    * tryReconnect passes false here, so the verifyConnection flags survive retries; only run
    * clears them.
    */
   private void beginReconnection(int connectionType, boolean resetTried) {
      if(resetTried) {
         this.firstTypeTried = false;
         this.secondTypeTried = false;
      }

      if(this.retryDelay > 0) {
         try {
            Thread.sleep((long)this.retryDelay);
         } catch (InterruptedException e) {
            ErrorHandler.logThrowable(e, "ServerReconnectionManager.beginReconnection()");
         }
      }

      if(!this.stopped && !this.server.isConnecting() && !this.server.isConnected()) {
         // -1 arrives from run and from tryReconnect when the server's type is neither 1 nor 2,
         // and falls back to the saved or resolved type.
         if(connectionType == -1) {
            if(this.savedMode == -1) {
               this.savedMode = this.server.resolveConnectionType();
            }

            this.startConnection(this.savedMode);
         } else {
            this.startConnection(connectionType);
         }

      }
   }

   private void startConnection(int connectionType) {
      if(!this.stopped) {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            ErrorHandler.logThrowable(e, "ServerReconnectionManager.startConnection()");
         }

         if(this.stopped) {
            return;
         }

         this.server.setConnectionType(connectionType);
         this.activeManager = this.server.getCallback();
         this.server.setCallback(this);
         this.server.connect();
      }
   }

   private void resetState() {
      if(!this.stopped) {
         this.attemptCount = 0;
         this.typeOneCount = 0;
         this.typeTwoCount = 0;
         this.savedMode = -1;
         this.server.setCallback(this.activeManager);
         this.server.onReconnecting();
         this.retryDelay = 0;
      }
   }

   /**
    * nextInt gives 0 to bound-1, and bound must be positive or it throws; values at or below min
    * are shifted up by min. Example: min 4, bound 8 maps 0..4 to 4..8 and keeps 5..7, so results
    * span 4..8 with 5, 6 and 7 twice as likely.
    */
   int randomInRange(int min, int bound) {
      this.random = new Random();
      int value = this.random.nextInt(bound);
      if(value < 0) {
         value *= -1;
      }

      if(value <= min) {
         value += min;
      }

      return value;
   }

   int backoffDelay(int attempt) {
      // Example: attempt 2 gives randomInRange(4, 8), a delay of 4000 to 8000 ms; attempt 0 gives
      // 1000 or 2000 ms; attempt 10 gives up to 2048 s.
      return this.randomInRange(this.power(2, attempt), this.power(2, attempt + 1)) * 1000;
   }

   int power(int base, int exponent) {
      // An exponent of 0 or less returns 1.
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= base;
      }

      return result;
   }

   private void tryReconnect() {
      if(!this.stopped && this.running) {
         this.server.setCallback(this.activeManager);
         this.server.onDisconnected();
         int connectionType = -1;
         // The check runs before the increment below, so eleven retries, with counts 0 through 10,
         // follow the first attempt before giving up.
         if(this.attemptCount > 10) {
            this.attemptCount = 0;
            this.retryDelay = 0;
            this.running = false;
            this.server.onDisconnected();
            this.server.switchTransport();
            AppController.getInstance().showState((short) 7, false);
            this.typeOneCount = 0;
            this.typeTwoCount = 0;
            this.networkUp = false;
         } else {
            switch(this.server.getConnectionType()) {
            case 1:
               // Example: with networkUp, a type-1 failure retries type 1 while typeOneCount is
               // below 5; the increment below counts each one, so after five type-1 retries the
               // next failure switches to type 2.
               if(this.networkUp && this.typeOneCount < 5) {
                  connectionType = 1;
               } else {
                  this.server.setConnectionType(2);
                  connectionType = 2;
               }
               break;
            case 2:
               if(this.networkUp && this.typeTwoCount < 5) {
                  connectionType = 2;
               } else {
                  this.server.setConnectionType(1);
                  connectionType = 1;
               }
               break;
            // Any other type leaves connectionType at -1; the else branch below then counts it as
            // a type-1 retry.
            default:
               break;
            }

            if(AppController.getInstance() != null) {
               AppController.getInstance().onConnecting();
            }

            if(this.networkUp) {
               if(connectionType == 2) {
                  ++this.typeTwoCount;
                  this.retryDelay = this.backoffDelay(this.typeTwoCount);
               } else {
                  ++this.typeOneCount;
                  this.retryDelay = this.backoffDelay(this.typeOneCount);
               }
            } else {
               this.retryDelay = this.backoffDelay(this.attemptCount);
            }

            ++this.attemptCount;
            // The backoff sleep and the next connect run synchronously on the thread that
            // delivered the failure callback.
            this.beginReconnection(connectionType, false);
         }

      }
   }

   /**
    * A type-1 failure tries type 2 and a type-2 failure tries type 1, while any other type sets
    * neither flag; once both flags are set the stream is reported closed.
    */
   private void verifyConnection() {
      this.server.setCallback(this.activeManager);
      this.server.onDisconnected();
      switch(this.server.getConnectionType()) {
      case 1:
         this.firstTypeTried = true;
         if(!this.secondTypeTried) {
            this.startConnection(2);
         }
         break;
      case 2:
         this.secondTypeTried = true;
         if(!this.firstTypeTried) {
            this.startConnection(1);
         }
      }

      if(this.firstTypeTried && this.secondTypeTried) {
         this.server.onStreamClosed();
      }

   }
}
