package unnamed;

import com.nimbuzz.Nimbuzz;

/**
 * The cold start of the program, run on a thread of its own while the start-up screen
 * shows the splash. It loads the stored splash message and image and the stored language
 * file with its text direction, then goes on to the login, or to the list of the languages
 * when no language file is stored for this version of the program.
 */
class StartupTask implements Runnable
{
	/** the start-up screen */
	private final InitialScreen screen;

	StartupTask(InitialScreen screen)
	{
		this.screen = screen;
	}

	public void run()
	{
		try
		{
			Database.loadSplashMessage();
			Database.loadSplashImage();
			screen.repaint();

			// the language file is stored together with the version it was downloaded for
			byte[] language = Resources.getLocaleBytes();
			String version = Nimbuzz.getVersion();
			if(language != null && version != null && version.equals(Database.loadVersion()))
			{
				StringTable.loadFromBytes(language);
				MirrorGraphics.mirrored = "RTL".equals(Resources.getTextDirection()) ? 1 : 0;
				Resources.initServiceKeys();
			}
			language = null;

			if(screen.getState() != 0)
				return;
			if(StringTable.isLoaded())
				screen.controller.showConnecting();
			else
				screen.controller.showState((short) 16, false);
		}
		catch(OutOfMemoryError e)
		{
			AppController.logOutOfMemory(e, "StartupTask.run()");
		}
		catch(Throwable t)
		{
			ErrorHandler.logThrowable(t, "StartupTask.run()");
		}
	}
}
