/*
 * Timer task that runs one login-phase step, chosen by the code given at construction, and each
 * step is guarded by the session's login state code. Step 1 can schedule step 2 five seconds
 * later. Steps 0 and 2 resume the session, step 3 finishes a reconnect, and step 4 applies the
 * roster display settings. Unknown codes do nothing, and any failure is logged.
 */
package unnamed;

import java.util.TimerTask;

class TimeoutTimerTask extends TimerTask {

   private short step;

   public TimeoutTimerTask(short task) {
      step=task;
   }

   public void run () {

      try {
         switch(step) {

            case 0:
               if(!SessionController.isStartedFlag()) {
                  if (SessionController.getLoginStateCode() == 4) {
                     SessionController.triggerResume();
                  }
               }
               break;

            case 1:
               if (SessionController.getLoginStateCode() == 3) {
                  // Acts only when no roster hash has arrived; step 2, five seconds later, then
                  // loads the stored roster if the state is still 3.
                  if(SessionController.getReceivedRosterHash()==null) {
                     SessionController.setSendingRoster(true);
                     SessionController.getTimer().schedule(new TimeoutTimerTask((short)2), 5000L);
                     StanzaSender.sendArchiveQuery();
                  }
               }
               break;

            case 2:
               if (SessionController.getLoginStateCode() == 3) {
                  Contact4[] contacts=Database.loadRoster();
               if (contacts != null) {
                  SessionController.setPendingFlag(true);
                  // The stored roster is added under the configured roster hash before the session
                  // resumes.
                  SessionController.addPendingRosterSet(contacts,SessionController.getConfigInstance().rosterHash, true);
                  SessionController.triggerResume();
               }
               }
               break;

            case 3:
               if(SessionController.isReconnecting() && (SessionController.getLoginStateCode()) == 5) {

                  StanzaSender.sendKeyQuery();
                  SessionController.setReconnecting(false);
                  SessionController.setPresenceSent(true);

                  SessionController.startReconnect();
                  StanzaSender.sendDiscoQuery();

                  if(SessionController.getPendingRequestState()<=0) SessionController.refreshStatus();

                  if(!SessionController.isReady()&&!SessionController.getConfig().hideOffline) {
                     // Type 12 is a blocking type in TransactionManager, so it is handled only
                     // while the roster screen is current or no screen is shown.
                     TransactionManager.getInstance().addTransaction(null,3,12);
                  }

                  if(!SessionController.isReady()) {
                     // 86400000 ms is one day and 1209600000 ms is fourteen days. A splash message
                     // never stored or over a day old triggers a contact sync; otherwise a splash
                     // image never stored or over fourteen days old triggers a settings sync, so
                     // at most one of the two runs.
                     long msgAge=System.currentTimeMillis()-Database.splashMessageTime;
                     long imgAge=System.currentTimeMillis()-Database.splashImageTime;

                     if((Database.splashMessage==null&&Database.splashMessageTime==0)||msgAge>86400000) {
                        LoginService.syncContacts(AppController.getInstance());
                     } else if((Database.splashImage==null&&Database.splashImageTime==0)||imgAge>1209600000) {
                        LoginService.syncSettings(AppController.getInstance());
                     }
                  }

               }

               break;

            case 4:
               SessionController.setPresenceSent(true);
               SessionController.getActiveGroup().configure(SessionController.getConfigInstance().hideOffline,SessionController.getConfigInstance().showInvisible);
               AppController.setBusy(true);

               // Contacts are reloaded only when the offline flag is clear and hideOffline is set.
               if(!SessionController.isOfflineFlag()&&SessionController.getConfig().hideOffline) {
                  AppController.getInstance().reloadContacts();
               }

               break;

            default:
               break;
         }
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"SessionController.3");
      } catch(Throwable t) {
         ErrorHandler.logThrowable(t,"SessionController.TimeoutTimerTask.run()");
      }

   }

}
