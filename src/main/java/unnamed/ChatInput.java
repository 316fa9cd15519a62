/*
 * Watches a text box on a background thread and sends one of two state events to a roster item
 * when the user starts or stops typing. start4 launches the thread, which waits for setTextBox and
 * setRosterItem (or setStopped(true)), then compares caret positions after each sleep; stop ends
 * the loop.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.TextBox;

public class ChatInput implements Runnable{
	private boolean running;
	private static int idleDelay = 10000;
	private static int activeDelay = 2000;
	private boolean typing;
	private boolean waiting;
	private TextBox textBox;
	private int lastCaret;
	private RosterItem rosterItem;
	private boolean stopped;

	public void start4(){
		this.running = true;
		this.typing = false;
		this.waiting = false;
		
		this.lastCaret = 0;
		this.textBox = null;
		Thread t = new Thread(this);
		t.start();
	}
	
	public void stop(boolean send){
		this.running = false;
		this.stopped = false;
		this.waiting = false;
		this.typing = false;
		this.textBox = null;
		// Sent before rosterItem is cleared, since sendEvent needs it.
		if(send) {
			sendEvent((short) 14);
		}
        this.rosterItem=null;
	}

	public void run() {
		try {
			while(((textBox == null) || (rosterItem == null)) && !stopped){
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
			while(running){
				this.typing = false;
				try {
					// After the idle event, checks every 2 s for typing to resume; otherwise every
					// 10 s.
					if(waiting)
						Thread.sleep(activeDelay);
					else
						Thread.sleep(idleDelay);
				} catch (Exception e) {}


				if(textBox != null){
					if(!typing){
						int c = textBox.getCaretPosition();
						typing=(lastCaret != c);
						lastCaret = c;
					}
				}
				if(running){
					// Each change is sent once: no caret move sends 14 and sets waiting; a move
					// while waiting, say from 0 to 5, sends 12 and clears it.
					if(!typing && !waiting){
						sendEvent((short) 14);
						waiting = true;
					}
					else if(typing && waiting){
						waiting = false;
						sendEvent((short) 12);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e,"HumanWriteChecker");
		}
	}
	
    private void sendEvent(short state){
		if(rosterItem != null){
			StanzaSender.sendMessageWithRequest(rosterItem, null, state, false);
		}
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setTextBox(TextBox textBox) {
		this.textBox = textBox;
	}

	public void setRosterItem(RosterItem rosterItem) {
		this.rosterItem = rosterItem;
	}

	public void setTyping(boolean typing) {
		this.typing = typing;
	}
	
}
