package O;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator, as the phone starts it
public class MLTest
{
	/**
	 * The instance the previous start picked up; static so the next start waits for a different ML
	 * rather than taking the one still registered.
	 */
	static ML last;
	ML ml;

	@Before
	public void reset()
	{
		// These statics outlive each MIDlet, and some tests change them.
		I.password = 0;
		I.fontStyle = 0;
	}
	void start(String... args) throws Exception
	{
		// The caller's emulator options come first; the class-loader flag and the MIDlet class
		// name are appended after them.
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--usesystemclassloader";
		all[args.length + 1] = "O.ML";
		Headless.main(all);
		// Polls up to 100 times at 20 ms, about 2 s, for a new ML to become current.
		for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof ML && last != MIDletBridge.getCurrentMIDlet()); i++)
			Thread.sleep(20);
		last = ml = (ML)MIDletBridge.getCurrentMIDlet();
		await(Splash.class, 2000);
	}
	Displayable current()
	{
		return Display.getDisplay(ml).getCurrent();
	}
	Displayable await(Class type, long ms) throws Exception
	{
		// Checks every 20 ms; once ms has passed, the assertion fails and names the screen
		// actually shown.
		for (long end = System.currentTimeMillis() + ms; !type.isInstance(current()); Thread.sleep(20))
			assertTrue("waiting for " + type.getSimpleName() + ", have " + current(), System.currentTimeMillis() < end);
		return current();
	}
	Book book() throws Exception
	{
		start();
		((Splash)current()).keyPressed(Canvas.KEY_NUM5);
		return (Book)await(Book.class, 1000);
	}
	// Fires the screen's own command of that type, returns its label
	static String fire(Displayable d, int type) throws Exception
	{
		// Both are looked up as declared, non-public methods of Displayable, so setAccessible is
		// needed before invoking them.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Method l = Displayable.class.getDeclaredMethod("getCommandListener");
		l.setAccessible(true);
		Vector cmds = (Vector)m.invoke(d);
		for (int i = 0; i < cmds.size(); i++)
		{
			Command c = (Command)cmds.elementAt(i);
			// Only the first command of the given type is fired; null comes back when none
			// matches.
			if (c.getCommandType() == type)
			{
				((CommandListener)l.invoke(d)).commandAction(c, d);
				return c.getLabel();
			}
		}
		return null;
	}
	static boolean dark(int rgb)
	{
		// Any colour other than pure white counts, with alpha ignored.
		return (rgb & 0xFFFFFF) != 0xFFFFFF;
	}
	// Dark pixels from..to, or only red ones
	static int ink(int[] p, int from, int to, boolean red)
	{
		int n = 0;
		// Red means a red channel above 0x80 with green and blue together below 0x4040, so black
		// or grey ink is not counted.
		for (int i = from; i < to; i++)
			if (red ? (p[i] & 0xFF0000) > 0x800000 && (p[i] & 0xFFFF) < 0x4040 : dark(p[i]))
				n++;
		return n;
	}
	// A word drawn alone at its position in the book
	static int[] word(SF sf, String w, int pos)
	{
		// 100 px wide by one line, so 100 * getHeight() is the pixel count and the last 100
		// entries are the bottom row that styleRuns reads for underlines.
		Image img = Image.createImage(100, sf.getHeight());
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 100, sf.getHeight());
		// pos is the word's offset in the book text, which picks the style applied; 0 draws it
		// with the style at the start.
		sf.drawString(g, w, 0, 0, false, pos);
		return rgb(img);
	}
	static int[] rgb(Image img)
	{
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}
	static int[] pixels(Canvas c)
	{
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		if (c instanceof Book)
			((Book)c).paint(img.getGraphics());
		else
			((Splash)c).paint(img.getGraphics());
		return rgb(img);
	}

	@Test
	public void splashThenBookAfterThreeSeconds() throws Exception
	{
		start();
		Canvas s = (Canvas)current();
		int[] p = pixels(s);
		int w = s.getWidth(), h = s.getHeight();
		// Top-left must be black and the centre white.
		assertEquals(0, p[0] & 0xFFFFFF);
		assertEquals(0xFFFFFF, p[h / 2 * w + w / 2] & 0xFFFFFF);
		// Still the splash after 2.5 s, then the book within 2 more seconds.
		Thread.sleep(2500);
		assertSame(s, current());
		await(Book.class, 2000);
	}
	@Test
	public void keySkipsSplash() throws Exception
	{
		start();
		((Splash)current()).keyPressed(Canvas.KEY_NUM5);
		await(Book.class, 1000);
	}
	@Test
	public void passwordLock() throws Exception
	{
		start("--propertiesjad", "target/test-classes/lock.jad");
		((Splash)current()).keyPressed(Canvas.KEY_NUM5);
		TextBox box = (TextBox)await(TextBox.class, 1000);
		assertEquals("Password", box.getTitle());
		for (int i = 0; i < 2; i++)
		{
			// Both a wrong number and an empty entry must be refused and lead back to the same
			// box.
			box.setString(i == 0 ? "99" : "");
			assertEquals("OK", fire(box, Command.OK));
			Alert a = (Alert)await(Alert.class, 1000);
			assertEquals("Wrong password", a.getString());
			fire(a, Command.OK);
			assertSame(box, await(TextBox.class, 1000));
		}
		box.setString("1234");
		fire(box, Command.OK);
		await(Book.class, 1000);
	}
	@Test
	public void backEndsLockedMIDlet() throws Exception
	{
		start("--propertiesjad", "target/test-classes/lock.jad");
		((Splash)current()).keyPressed(Canvas.KEY_NUM5);
		assertEquals("Back", fire(await(TextBox.class, 1000), Command.BACK));
		// Waits up to about 2 s for the emulator to drop this MIDlet.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == ml; i++)
			Thread.sleep(20);
		assertNotSame(ml, MIDletBridge.getCurrentMIDlet());
	}
	@Test
	public void bookJustifiedToBothMargins() throws Exception
	{
		Book b = book();
		int w = b.getWidth(), h = b.sf.getHeight(), n = 0;
		int[] p = pixels(b);
		for (int i = 0; i < b.lines.size(); i++)
		{
			int right = 0;
			// Rightmost dark pixel across the h rows of line i.
			for (int y = i * h; y < (i + 1) * h; y++)
				for (int x = 0; x < w; x++)
					if (dark(p[y * w + x]))
						right = Math.max(right, x);
			// No line may reach the right margin; justified lines must end within 4 px of it.
			assertTrue("line " + i + " ends at " + right, right > 0 && right < w - Book.X);
			if (((int[])b.lines.elementAt(i))[2] != 0)
			{
				assertTrue("line " + i + " ends at " + right, right >= w - Book.X - 4);
				n++;
			}
		}
		assertTrue(n > 2);
		// U+040E and U+2116 lie outside the I.firstLetter..I.lastLetter range, so the text must
		// include characters beyond those letters.
		assertTrue(b.text.indexOf("\u040E") > 0 && b.text.indexOf('\u2116') > 0);
	}
	@Test
	public void linesBreakAtParagraphsAndWrapWords() throws Exception
	{
		Book b = book();
		b.sizeChanged(100, 200);
		// At width 100, layout leaves 100 - 4 - 1 = 95 px.
		int width = 100 - 2 * Book.X - 1, next = 0;
		for (int i = 0; i < b.lines.size(); i++)
		{
			int[] l = (int[])b.lines.elementAt(i);
			assertEquals(next, l[0]);
			String s = b.text.substring(l[0], l[1]);
			assertTrue(s.indexOf('\n') < 0 && b.sf.stringWidth(s, l[0]) <= width);
			if (l[2] != 0)
			{
				int e = l[1] + 1;
				// Extends to the end of the next word; the width check then proves the break was
				// needed.
				while (" \n".indexOf(b.text.charAt(e)) < 0)
					e++;
				assertEquals(' ', b.text.charAt(l[1]));
				assertTrue(b.sf.stringWidth(b.text.substring(l[0], e), l[0]) > width);
			}
			else
				assertEquals('\n', b.text.charAt(l[1]));
			next = l[1] + 1;
		}
		assertEquals(b.text.length(), next);
	}
	@Test
	public void styleRuns() throws Exception
	{
		Book b = book();
		SF sf = b.sf;
		String t = b.text;
		int e = 100 * sf.getHeight(), u = t.indexOf("underlined");
		assertTrue(ink(word(sf, "bold", t.indexOf("bold")), 0, e, false) > ink(word(sf, "bold", 0), 0, e, false));
		assertTrue(ink(word(sf, "red", t.indexOf("red")), 0, e, true) > 10);
		assertEquals(0, ink(word(sf, "red", 0), 0, e, true));
		assertTrue(ink(word(sf, "underlined", u), e - 100, e, false) > 40);
		assertTrue(ink(word(sf, "underlined", 0), e - 100, e, false) < 10);
		// An unchanged bold base keeps its runs, a table without runs draws plain
		I.fontStyle = 4;
		sf = new Book(ml).sf;
		sf.setSize();
		e = 100 * sf.getHeight();
		assertTrue(ink(word(sf, "red", t.indexOf("red")), 0, e, true) > 10);
		sf.readStyles(new ByteArrayInputStream(new byte[] { 1, 0, 0, 0 }));
		assertEquals(0, ink(word(sf, "red", t.indexOf("red")), 0, e, true));
	}
	@Test
	public void skinFont() throws Exception
	{
		start();
		I.fontStyle = 1;
		Book b = new Book(ml);
		int w = b.getWidth();
		int[] p = pixels(b);
		// Size bits 1 must give a 4 px line height and a 'W' 3 px wide plus 1 px spacing.
		assertEquals(4, b.sf.getHeight());
		assertEquals(3 + 1, b.sf.charWidth('W', 0));
		// The first 8 rows at the left margin, two lines of height 4, must be pure green.
		for (int y = 0; y < 8; y++)
			assertEquals(0x00FF00, p[y * w + Book.X] & 0xFFFFFF);
		assertFalse(dark(p[Book.X + 3]));
		// Size bits 3 with bold must still draw some ink.
		I.fontStyle = 7;
		assertTrue(ink(pixels(new Book(ml)), 0, p.length, false) > 0);
	}
	@Test
	public void aboutShowsSplashUntilKey() throws Exception
	{
		Book b = book();
		// Set so a prompt would appear if About asked for the password; it must not.
		I.password = 1234;
		assertEquals("About", fire(b, Command.SCREEN));
		Splash s = (Splash)await(Splash.class, 1000);
		// Longer than the splash stays at startup, so only the key closes it, returning to the
		// same Book.
		Thread.sleep(3500);
		assertSame(s, current());
		s.keyPressed(Canvas.KEY_NUM5);
		assertSame(b, await(Book.class, 1000));
	}
}
