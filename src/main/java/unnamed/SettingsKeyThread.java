/*
 * Background thread that shows screen 8 through the controller returned by
 * SettingsScreen.getController, and logs an OutOfMemoryError from that call instead of letting it
 * end the thread.
 */
package unnamed;

// Referenced classes of package unnamed:
//            SettingsScreen, AppController

class SettingsKeyThread extends Thread
{

    SettingsKeyThread(SettingsScreen settingsDefaultScreen) {
        screen = settingsDefaultScreen;
    }

    public void run() {
        try {
            SettingsScreen.getController(screen).showScreen((short)8);
        } catch (OutOfMemoryError _ex) {
            AppController.logOutOfMemory(_ex, "SettingsScreen.leftSoftKeyPressed");
        }
    }

    private final SettingsScreen screen;
}
