package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import com.nimbuzz.Nimbuzz;

/**
 * Fetches over HTTP what the program needs before and around the login: the list of
 * the languages, a language file, the latest version for the update check, and the
 * splash message and image. The files are read below the address of the
 * "Nimbuzz-Language-URL" setting.
 * The list of the languages has one language a line: name|code|direction|file.
 * The answer to the update check has the latest version on its first line and the
 * address to download it from on its second.
 */
public class LoginService implements HttpCallback
{
	/** the address used when the setting is missing */
	private static final String DEFAULT_URL = "http://lang.messenger.example/";

	private static final int LANGUAGE_LIST = 0;
	private static final int LANGUAGE_FILE = 1;
	private static final int UPDATE_CHECK = 2;
	private static final int SPLASH_MESSAGE = 3;
	private static final int SPLASH_IMAGE = 4;

	/** whether the update check found a newer version */
	public static boolean loginReady = false;

	/** the screen that gets the answers to the language requests */
	private static ScreenListener2 listener = null;
	/** the request whose answer is still awaited by the start-up screen */
	private static LoginService pending = null;

	/** the kind of the request */
	private final int kind;

	private LoginService(int kind)
	{
		this.kind = kind;
	}

	/***
	 * Retrieves the list of the available languages; the listener gets it with onListLoaded,
	 * or onMenuAction(11) when it can't be retrieved.
	 * @param l the listener of the answer
	 */
	public static void loadLanguages(ScreenListener2 l)
	{
		send(new LoginService(LANGUAGE_LIST), "languages.txt", l);
	}

	/***
	 * Downloads a language file; the listener gets its content with onDataReceived,
	 * or onMenuAction(12) when it can't be downloaded.
	 * @param name the name of the file, or its full address
	 * @param l the listener of the answer
	 */
	public static void downloadFile(String name, ScreenListener2 l)
	{
		send(new LoginService(LANGUAGE_FILE), name, l);
	}

	/***
	 * Drops the awaited answer and starts the check for a newer version of the program.
	 */
	public static void cancelLogin()
	{
		String version = Nimbuzz.getVersion();
		send(new LoginService(UPDATE_CHECK), "update.txt?version=" + (version == null ? "" : version), null);
	}

	/***
	 * Drops the awaited answer and sets the listener of the next one.
	 * @param l the new listener
	 */
	public static synchronized void clearLoginState(ScreenListener2 l)
	{
		pending = null;
		listener = l;
	}

	/***
	 * Refreshes the splash message in the background.
	 * @param controller the application controller
	 */
	public static void syncContacts(AppController controller)
	{
		send(new LoginService(SPLASH_MESSAGE), "splash.txt?lang=" + Resources.getLanguageCode(), null);
	}

	/***
	 * Refreshes the splash image in the background.
	 * @param controller the application controller
	 */
	public static void syncSettings(AppController controller)
	{
		send(new LoginService(SPLASH_IMAGE), "splash.png?width=" + controller.getScreenWidth(), null);
	}

	private static void send(LoginService service, String file, ScreenListener2 l)
	{
		if(service.kind <= UPDATE_CHECK)
		{
			synchronized(LoginService.class)
			{
				pending = service;
				listener = l;
			}
		}
		HttpRequest request = new HttpRequest();
		request.setUrl(getUrl(file));
		request.setCallback(service);
		request.setAsync(true);
		HttpQueue.getInstance().enqueue(request);
	}

	private static String getUrl(String file)
	{
		if(file.indexOf("://") > 0)
			return file;
		String base = Nimbuzz.getSetting("Nimbuzz-Language-URL");
		if(base == null || base.trim().length() == 0)
			base = DEFAULT_URL;
		base = base.trim();
		if(!base.endsWith("/"))
			base = base + "/";
		return base + file;
	}

	public void onResponse(HttpRequest request, HttpResponse2 response)
	{
		byte[] body = null;
		try
		{
			if(response.getStatusCode() == HttpConnection.HTTP_OK)
				body = readAll(response.getBodyStream());
		}
		catch(OutOfMemoryError e)
		{
			AppController.logOutOfMemory(e, "LoginService.onResponse()");
		}
		catch(Exception e)
		{
			ErrorHandler.logThrowable(e, "LoginService.onResponse()");
		}
		finally
		{
			response.release();
		}
		handle(body);
	}

	public void onFailure(Throwable t)
	{
		ErrorHandler.logThrowable(t, "LoginService.onFailure()");
		handle(null);
	}

	/***
	 * Hands the answer on; a null body means the request failed.
	 */
	private void handle(byte[] body)
	{
		ScreenListener2 l;
		synchronized(LoginService.class)
		{
			if(kind <= UPDATE_CHECK)
			{
				if(pending != this)
					return;		// dropped meanwhile
				pending = null;
			}
			l = listener;
		}
		try
		{
			switch(kind)
			{
				case LANGUAGE_LIST:
				{
					Vector languages = (body == null) ? null : parseLanguages(body);
					if(l != null)
					{
						if(languages != null && languages.size() > 0)
							l.onListLoaded(languages);
						else
							l.onMenuAction(11);
					}
					break;
				}

				case LANGUAGE_FILE:
				{
					if(l != null)
					{
						if(body != null && body.length > 0)
							l.onDataReceived(body);
						else
							l.onMenuAction(12);
					}
					break;
				}

				case UPDATE_CHECK:
				{
					showUpdate(body);
					break;
				}

				case SPLASH_MESSAGE:
				{
					if(body != null)
					{
						String text = toText(body).trim();
						if(text.length() > 0)
						{
							Database.splashMessage = text;
							Database.saveSplashMessage();
						}
						else
						{
							Database.splashMessage = null;
							Database.clearSplashMessage();
						}
					}
					break;
				}

				case SPLASH_IMAGE:
				{
					if(body != null && body.length > 0)
					{
						Image image = Image.createImage(body, 0, body.length);
						Database.splashImage = image;
						Database.saveSplashImage(image);
					}
					break;
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			AppController.logOutOfMemory(e, "LoginService.handle()");
		}
		catch(Throwable t)
		{
			ErrorHandler.logThrowable(t, "LoginService.handle()");
		}
	}

	/***
	 * Shows the result of the update check: the newer version and where to get it,
	 * or that the program is up to date.
	 */
	private static void showUpdate(byte[] body)
	{
		AppController controller = AppController.getInstance();
		if(body == null)
		{
			controller.showState((short) 9, false);
			return;
		}
		String[] lines = StringTable.split(toText(body).trim(), '\n');
		String version = lines[0].trim();
		String url = (lines.length > 1) ? lines[1].trim() : "";
		if(isNewer(version, Nimbuzz.getVersion()))
		{
			loginReady = true;
			controller.showInfo(version, url);
		}
		else
		{
			loginReady = false;
			controller.showDialog(78, null, null, StringTable.getString((short) 369), controller);
		}
	}

	/***
	 * Compares two versions made of numbers separated by dots.
	 */
	private static boolean isNewer(String latest, String current)
	{
		if(latest == null || latest.length() == 0)
			return false;
		if(current == null)
			return true;
		String[] a = StringTable.split(latest, '.');
		String[] b = StringTable.split(current, '.');
		for(int i = 0; i < a.length || i < b.length; i++)
		{
			int x = (i < a.length) ? toNumber(a[i]) : 0;
			int y = (i < b.length) ? toNumber(b[i]) : 0;
			if(x != y)
				return x > y;
		}
		return false;
	}

	private static int toNumber(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	/***
	 * Reads the list of the languages: each entry is {name, code, direction, file}.
	 */
	private static Vector parseLanguages(byte[] body)
	{
		Vector languages = new Vector();
		String[] lines = StringTable.split(toText(body), '\n');
		for(int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if(line.length() == 0 || line.startsWith("#"))
				continue;
			String[] fields = StringTable.split(line, '|');
			if(fields.length < 4)
				continue;
			for(int j = 0; j < fields.length; j++)
				fields[j] = fields[j].trim();
			languages.addElement(fields);
		}
		return languages;
	}

	private static String toText(byte[] body)
	{
		try
		{
			return new String(body, "UTF-8");
		}
		catch(Exception e)
		{
			return new String(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}
