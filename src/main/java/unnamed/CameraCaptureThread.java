/*
 * Worker thread that shows a type 3 dialog with a string-table message and the default listener,
 * and logs any OutOfMemoryError raised while doing so.
 */
package unnamed;

class CameraCaptureThread extends Thread {
	private final FileManagerScreen screen;
	
	CameraCaptureThread(FileManagerScreen info) {
		screen = info;
	}
	
	public void run() {
		try {               	            	
        	AppController.getInstance().showDialog(3, null,  StringTable.getString((short) 552), AppController.getDefaultListener());								
        } catch(OutOfMemoryError error) {
			AppController.logOutOfMemory(error, "FileManagerScreen.FileCameraScreen().1");
		}
	}
}
