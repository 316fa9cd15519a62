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
            AccountScreen.getSettings(screen).load(9);
        } catch (OutOfMemoryError _ex) {
            AppController.logOutOfMemory(_ex, "ServerSettingsScreen");
        }
    }

    private final AccountScreen screen;
}
