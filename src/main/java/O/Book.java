package O;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The reading screen: the book laid out in lines and drawn with SF
class Book extends Canvas implements CommandListener
{
	/**
	 * Book: Every drawn line starts here, and layout also leaves this margin free on the right.
	 */
	static final int X = 2; // Left margin

	private final ML midlet;
	final SF sf;
	final String text;
	final Vector lines = new Vector(); // int[] per line: start pos, end pos, 1 when justified

	Book(ML ml)
	{
		midlet = ml;
		sf = new SF(ml, 0, 0, getWidth(), getHeight());
		text = ML.read("/Book.txt");
		// Styles are read before layout because widths are measured at a text position, so a
		// styled run can move where lines wrap.
		sf.readStyles(getClass().getResourceAsStream("/Book.sty"));
		layout(getWidth());
		addCommand(new Command(ML.Text(6), Command.SCREEN, 1));
		setCommandListener(this);
	}
	// Breaks paragraphs at '\n' and wraps words to the width drawString justifies to
	private void layout(int width)
	{
		int s = 0, e, b, q, l = text.length();
		// Both margins plus one pixel are taken off; for example, a 100-pixel screen leaves 95 for
		// text.
		width -= (X << 1) + 1;
		lines.removeAllElements();
		while (s < l)
		{
			if ((e = text.indexOf('\n', s)) < 0)
				e = l;
			// b holds the last break that still fit, and -1 until the first word is taken.
			for (b = -1, q = s; ; b = q)
			{
				// A space past the paragraph's end is ignored, so the paragraph end counts as the
				// last break.
				if ((q = text.indexOf(' ', q + 1)) < 0 || q > e)
					q = e;
				// The first word is always taken even when wider than the line, so each pass moves
				// s forward.
				if (b >= 0 && sf.stringWidth(text.substring(s, q), s) > width)
					break;
				if (q == e)
				{
					b = q;
					break;
				}
			}
			// Only a line broken at a space is justified; a paragraph's last line stays ragged.
			lines.addElement(new int[] { s, b, b < e ? 1 : 0 });
			// Skips the space or newline at the break, which belongs to no line.
			s = b + 1;
		}
	}
	protected void sizeChanged(int w, int h)
	{
		sf.setClip(0, 0, w, h);
		layout(w);
	}
	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(I.textColor);
		int h = sf.getHeight();
		// A line that would be cut off at the bottom edge is not drawn.
		for (int i = 0, y = 0; i < lines.size() && y + h <= getHeight(); i++, y += h)
		{
			int[] line = (int[])lines.elementAt(i);
			sf.drawString(g, text.substring(line[0], line[1]), X, y, line[2] != 0, line[0]);
		}
	}
	// About: the splash without timer and password, until a key is pressed
	public void commandAction(Command cmd, Displayable d)
	{
		Splash about = new Splash();
		about.receive(midlet);
		about.receive(null);
		about.receive(this);
		Display.getDisplay(midlet).setCurrent(about);
	}
}
