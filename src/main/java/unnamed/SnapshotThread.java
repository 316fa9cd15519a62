/*
 * Worker thread that scales the file manager's snapshot to fit the screen width while keeping its
 * aspect ratio, then stores it, refreshes the screen and closes the dialog. The pending flag is
 * set first, and memory errors and other throwables are logged.
 */
package unnamed;

class SnapshotThread extends Thread {
	private final FileManagerScreen screen;
	
	SnapshotThread(FileManagerScreen info) {
		screen = info;
	}
		
	public void run() {
		screen.setSnapshotPending(true);
		try {
            // Example: screen 240 wide gives 218; a 320x240 snapshot then gives height 218*240/320
            // = 163.
            int width = screen.getScreenWidth() - 5 - 1 - 16;
            int height = (width * screen.getSnapshot().getHeight()) / screen.getSnapshot().getWidth();                        
            // Frees memory before the scaled copy is made.
            System.gc();
            
            screen.setSnapshot(TextUtil.scaleImage(screen.getSnapshot(), width, height, false));            
            screen.refreshScreen();
            screen.getAppController().closeDialog();
		} catch(OutOfMemoryError e) {
            AppController.logOutOfMemory(e, "FileManagerScreen.snapShotCaptured()");
        } catch(Throwable e) {
        	ErrorHandler.logThrowable(e, "FileManagerScreen.snapshotCaptured().new Thread().run()");
        }
	}
}
