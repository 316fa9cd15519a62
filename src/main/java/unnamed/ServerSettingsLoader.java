/*
 * Background thread that asks the screen's game controller to show screen 9, and logs an
 * OutOfMemoryError from that call instead of letting it end the thread.
 */
package unnamed;

// Referenced classes of package unnamed:
//            ServerSettings, AccountScreen, AppController

class ServerSettingsLoader extends Thread
{

    ServerSettingsLoader(AccountScreen screen) {
        this.screen = screen;
    }

    public void run() {
        try {
            screen.game.showScreen(9);
        } catch (OutOfMemoryError _ex) {
            AppController.logOutOfMemory(_ex, "ServerSettingsScreen");
        }
    }

    private final AccountScreen screen;
}
