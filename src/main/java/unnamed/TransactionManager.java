/*
 * Serial queue of session transactions, handled one at a time by a singleton worker thread. Each
 * entry holds a payload, a state and a type, which are passed to the session controller's
 * handleEvent. A true result keeps the manager busy until tryRelease, releaseType or tryComplete
 * returns it to idle. Blocking types wait while a screen other than the roster screen is shown,
 * and the worker exits once the queue is empty and nothing is busy.
 */
package unnamed;

import java.util.Vector;

public class TransactionManager extends Thread {

   private static TransactionManager instance=null;
   private static Vector pending=null;
   /**
    * 0 means idle, and 1 means a transaction is being handled.
    */
   private int state=0;
   // default value => we haven't processed any yet.
   private int currentType = -1;
   // Whether the transactions thread is running
   private boolean running = false;
   private boolean initialized=false;

   /**
    * Set by markConfirmed; tryComplete needs it for types 3 and 5.
    */
   private boolean confirmed=false;

   private TransactionManager() {
      if(!initialized) {
         if(pending==null) {
            pending=new Vector();
         }
         state=0;
         currentType = -1;
      }
      initialized=true;
   }

   public static synchronized TransactionManager getInstance() {
      if(instance==null) instance=new TransactionManager();
      return(instance);
   }

   public synchronized void addTransaction(Object obj,int state,int controller) {
      Object[] data=new Object[3];
      data[0]=obj;
      // State and type are stored as decimal strings and parsed back in run, so
      // addTransaction(null, 3, 12) stores {null, "3", "12"}.
      data[1]=Integer.toString(state);
      data[2]=Integer.toString(controller);
      pending.addElement(data);
      try {
         // A worker is started only for the first entry when none is running; this creates a fresh
         // manager, stores it as the singleton and starts it.
         if(pending.size()==1&&!running) {
            instance=new TransactionManager();
            instance.start();
         }
      } catch(Exception e) {
         ErrorHandler.logThrowable(e,"TransactionManager.addTransaction()");
      }
   }

   private synchronized Object[] pollTransaction() {
      Object[] data=(Object[])pending.firstElement();
      pending.removeElement(data);
      return(data);
   }

   private synchronized boolean isBlockingType() {

      // Looks at the head entry without removing it; types 0, 2 and 5 to 12 are blocking.
      Object[] data=(Object[])pending.firstElement();
      int type = -1;
      if (data != null && data.length > 2) {
         type = Integer.parseInt((String)data[2]);
      }
      switch (type){
      case 0:
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
         return true;
      }
      return false;
   }

   /**
    * Tries to release the manager.
    * @return true if operation performed
    */
   public synchronized boolean tryRelease() {
      if(state==0) return(false);
      else {
         state=0;
         return(true);
      }
   }

   public synchronized boolean isBusy() {
      return(state==1);
   }

   public boolean isCurrentType(int type) {
      if (state == 0) return false;
      return currentType == type;
   }

   /**
    * Tries to release the manager if specified type is active right now.
    * @return true if operation performed
    */
   public synchronized boolean releaseType(int type) {
      if(currentType == type)return(tryRelease());
      else return(false);
   }

   /**
    * Tries to complete the existing transaction if any
    * @return true if operation performed
    */
   public synchronized boolean tryComplete() {
      switch (currentType){
      case 3:
      case 5:
         // Types 3 and 5 reach the release only after markConfirmed; all other types are released
         // directly.
         if (!confirmed) return(false);
      }
      return(tryRelease());
   }

   /**
    * Checks and marks as confirmed the transaction of specified type.
    * @return true if operation performed
    */
   public synchronized boolean markConfirmed(int type) {
      if (currentType == type && state == 1) {
         confirmed = true;
         return true;
      }
      return false;
   }

   private synchronized boolean hasWork() {
      if(!pending.isEmpty()||state==1) return(true);
      // Clearing running under the same lock that addTransaction holds lets a later add see no
      // worker and start a new one.
      running = false;
      return(false);
   }

   public void run() {
      try {
         Object payload=null;
         running = true;

         while(hasWork()) {

            if(state==0) {
               BaseScreen s=AppController.getCurrentScreen();
               // A blocking head waits while a non-roster screen is current; with no screen or
               // with the roster screen shown, it is dequeued.
               if((s!=null&&!(s instanceof RosterScreen2)) && isBlockingType()) {
                  try {
                     sleep(5000);
                  } catch(InterruptedException e) {
                     e.printStackTrace();
                  }
               } else {
               Object[] data=pollTransaction();
               payload=data[0];
               int sstate=Integer.parseInt((String)data[1]);
               int controller=Integer.parseInt((String)data[2]);
               state=1;
               currentType = controller;
               confirmed = false;
               // A false result from handleEvent returns the manager to idle at once; a true
               // result leaves it busy, and the else branch below then checks every 5 seconds
               // until it is released.
               if(!(SessionController.getInstance().handleEvent(payload,sstate,controller))) state=0;
               }
            } else {
               try {
                  sleep(5000);
               } catch(InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }
         running = false;
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"TransactionManager");
      } catch(Throwable t) {
         running = false;
         ErrorHandler.logThrowable(t,"TransactionManager.run()");
      }
   }

}
