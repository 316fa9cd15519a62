/*
 * Background thread that takes a still image through the VideoControl held by a SettingsScreen,
 * using the encoding selected there. Success shows the snapshot's size as message 291. A
 * MediaException or SecurityException shows dialog 40 with its own message and parent as listener.
 * Whatever happens, the capture player is closed and both it and the VideoControl are cleared on
 * the screen, and any other throwable is logged by the outer handler.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Referenced classes of package unnamed:
//            SettingsScreen, ErrorHandler

class SnapshotThread2 extends Thread
{
    SnapshotThread2(SettingsScreen screen, SettingsScreen settingsDefaultScreen) {
        this.screen = screen;
        parent = settingsDefaultScreen;
    }

    public void run() {
        try {
            String s = SettingsScreen.getSelectedOptionOf(screen);
            // An empty selection is replaced by Resources.getSnapshotEncoding only when the config
            // enables the default encoding. A null selection is passed on unchanged, and
            // getSnapshot takes null as its default format.
            if (s != null && s.equals("") && SessionController.getConfig().useDefaultEncoding)
                s = Resources.getSnapshotEncoding();
            try {
                byte snapshot[] = SettingsScreen.getVideoControl(screen).getSnapshot(s);
                String s1 = TextUtil.formatSize(snapshot.length);
                SettingsScreen.getControllerRef(screen).showMessage(StringTable.getStringWithArg((short) 291, s1), false, false);
            } catch (MediaException obj) {
                SettingsScreen.getControllerAlt(screen).showDialog(40, null, StringTable.getString((short) 230), parent);
            } catch (SecurityException obj) {
                SettingsScreen.getControllerCopy(screen).showDialog(40, null, StringTable.getString((short) 246), parent);
            } catch (OutOfMemoryError _ex) {
                AppController.logOutOfMemory(_ex, "SettingsScreen.takeSnapshot");
            } finally {
                if (SettingsScreen.getCapturePlayer(screen) != null) {
                    SettingsScreen.getCapturePlayer(screen).close();
                }
                SettingsScreen.setCapturePlayer(screen, (Player) null);
                SettingsScreen.setVideoControl(screen, (VideoControl) null);
            }
        } catch (Throwable e) {
            ErrorHandler.logThrowable(e, "SettingsScreen.takeSnapshot(final SettingsScreen screen )");
        }
    }

    private final SettingsScreen screen;
    private final SettingsScreen parent;
}
