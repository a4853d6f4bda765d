package O;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet
{
	private static String texts = null;
	private Splash splash = null;

	// First call shows the splash, then the book; a resume keeps the current screen
	public void startApp()
	{
		// startApp runs again on each resume, so a set splash means the screens already exist.
		if (splash != null)
			return;
		String password = getAppProperty("Password");
		if (password != null)
			I.password = Integer.parseInt(password);
		splash = new Splash();
		splash.receive(this);
		splash.receive(new Book(this));
		Display.getDisplay(this).setCurrent(splash);
	}
	public void pauseApp()
	{
	}
	public void destroyApp(boolean unconditional)
	{
	}
	public void exitRequested()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	// UI string number n, line n of /Text.txt
	static String Text(int n)
	{
		if (texts == null)
			texts = read("/Text.txt") + "\n";
		int i = 0;
		while (n-- > 0)
			i = texts.indexOf('\n', i) + 1;
		return texts.substring(i, texts.indexOf('\n', i));
	}
	// Reads a UTF-8 resource, "" when it is missing
	static String read(String name)
	{
		try
		{
			InputStream in = ML.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0)
				out.write(c);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			// A missing resource also lands here, as reading from a null stream throws.
			return "";
		}
	}
}
