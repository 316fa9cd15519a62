/*
 * Background sender that drains the controller's transfer queue, sending each queued string as an
 * indexed query tagged "avatar" or "saf", advancing the transfer and updating the shared progress
 * view. The first run sizes the transfer in chunks and installs the transfer packet listener. When
 * the controller reports completion and nothing is left queued, a pair-unblock query is sent. On
 * any exit, the controller finishes the transfer and the transaction manager is released. cancel
 * only clears the loop flag, which is checked at the top of each pass.
 */
package unnamed;

public class FileTransferThread extends Thread {

   private boolean initialized;
   /**
    * Set in computeChunks when there are more chunks than progress steps, and chooses which of the
    * two step values reportProgress uses.
    */
   private boolean useChunkScale;
   private int percentStepA;
   private int percentStepB;
   private int transferredCount;
   private boolean running;

   private final AppController controller;

   public FileTransferThread(AppController controller) {
      this.controller=controller;
      initialized=false;
      useChunkScale=false;
      percentStepA=0;
      percentStepB=0;
      transferredCount=0;
   }

   public void run() {

      String trType;
      if(AppController.avatarMode) trType="avatar";
      else trType="saf";
      String data=null;

      try {
         running=true;
         if(!initialized) {
            computeChunks();
            SessionController.getAccount().setPacketListener(AppController.transferListener);
            initialized=true;
         }
         while(running) {

            if(!AppController.avatarMode) {
               // Outside avatar mode, a missing transfer source ends the loop, which then falls
               // through to the finally cleanup.
               if(AppController.getTransferSource(controller)==null) {
                  break;
               }
            }

            if(AppController.getTransferQueue(controller)!=null) {
               synchronized(AppController.getTransferQueue(controller)) {
                  if(AppController.getTransferQueue(controller).size()>0) {
                     data=(String)AppController.getTransferQueue(controller).firstElement();
                     AppController.getTransferQueue(controller).removeElementAt(0);
                  }
                  if(data!=null) {
                     StanzaSender.sendIndexedQuery(trType,data,AppController.getTransferAccount(controller),
                        AppController.getTransferId(controller));
                     data=null;
                     AppController.advanceTransfer(controller);
                     transferredCount++;
                     reportProgress();
                  }
                  try {
                     // Blocks, with the queue as the monitor, until other code notifies it, so
                     // each pass sends at most one item.
                     AppController.getTransferQueue(controller).wait();
                  } catch(InterruptedException e) {
                     ErrorHandler.logThrowable(e,"NimbuzzContrller.FileTransferTask.run()");
                  }
               }
            }

            if(AppController.isTransferComplete(controller)&&(AppController.getTransferQueue(controller)==null
               ||AppController.getTransferQueue(controller).size()==0)) {
               StanzaSender.sendPairUnblockQuery(trType,AppController.getTransferId(controller));
               controller.finishTransfer();
            }
         }

      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"NimbuzzController.5");
      } catch(Throwable t) {
         ErrorHandler.logThrowable(t,"NimbuzzController.FileTransferTask.run()");
      } finally {
         data=null;
         controller.finishTransfer();
         TransactionManager.getInstance().tryRelease();
      }
   }

   public void cancel() {
      running=false;
   }

   private void computeChunks() {
      // Divides the file into 8192-byte chunks, and the next line adds one when the quotient is 0
      // or not a multiple of 8192, so 20000 bytes gives 2 and then 3.
      controller.chunkCount=(int)(controller.fileSize/8192L);
      if(controller.chunkCount==0||controller.chunkCount%8192!=0) controller.chunkCount++;
      if(controller.chunkCount>AppController.progressView.getMaxProgress()) useChunkScale=true;
      // Both steps are scaled by 10 to keep a decimal place in integer math: 250 chunks on a
      // 100-step bar give percentStepA 25, while 3 chunks give percentStepB 333.
      if(useChunkScale) percentStepA=(controller.chunkCount*10)/AppController.progressView.getMaxProgress();
      else percentStepB=(AppController.progressView.getMaxProgress()*10)/controller.chunkCount;
   }

   private void reportProgress() {

      if(AppController.progressView!=null) {

         int progress;
         // The last chunk resets the bar instead of setting a value; otherwise 50 of 250 chunks
         // gives 500/25 = 20, and 1 of 3 gives 333/10 = 33.
         if(transferredCount==controller.chunkCount) AppController.progressView.resetScrollBar();
         else {
            if(useChunkScale) {
               progress=(transferredCount*10)/percentStepA;
               AppController.progressView.setProgress(progress);
            } else {
               progress=(transferredCount*percentStepB)/10;
               AppController.progressView.setProgress(progress);
            }
         }
      }
   }

}
