/*
 * Shows a splash image centered on black, then moves to the next screen after three seconds or on
 * any key press, first asking for a numeric password when one is set. receive() expects two calls:
 * first the midlet, which loads the image, then the next screen, which starts the timer. A null
 * argument clears timedAdvance, so no timer starts and the password prompt is skipped.
 * commandAction exits on any non-OK command and shows an error alert, then returns to the prompt,
 * on a wrong or non-numeric entry.
 */
package O;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash extends Canvas implements CommandListener
{
	private ML midlet = null;
	private Displayable nextDisplayable = null;
	private boolean timedAdvance=true;
	private Image splashImage = null;
	private Timer timer = null;
	
	// Receives the midlet first, then the next screen
	public void receive( Object object )
	{
		if (object == null) // Disables the timer and the password prompt
			timedAdvance = false;
		if (midlet == null)
		{
			midlet = (ML)object;
			try
			{
			    splashImage = Image.createImage( "/Images/Splash.png" );
			}
			catch (Exception e)
			{
			}
		}
		else if (nextDisplayable == null)
		{
			// The timer starts only here, once both the midlet and the next screen are known.
			nextDisplayable = (Displayable)object;
			if (timedAdvance)
				startTimer();
		}
	}
	// Start splash timer
	private void startTimer()
	{
		// A new call cancels any pending task so that only one advance is ever scheduled.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				if (timer != null)
					advance();
			}
		};
		repaint();
		timer.schedule( task, 3000 );
	}
	// Advance to next screen
	private void advance()
	{
		// Cancelling stops a pending timer task from advancing again after a key press has already
		// advanced.
		if (timer != null)
		timer.cancel();
		// A zero password, the value 0x01020304 or disabled timedAdvance goes straight to the next
		// screen.
		if (I.password == 0 || !timedAdvance || I.password == 0x01020304)
			Display.getDisplay (midlet).setCurrent( nextDisplayable );
		else // Ask password
		{
			// The nine-digit limit keeps every accepted entry within int range for
			// Integer.parseInt, since 999999999 fits.
			Displayable display = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
		    Display.getDisplay (midlet).setCurrent( display );
			display.addCommand( new Command( ML.Text(5), Command.BACK , 1 ) );
			display.addCommand( new Command( ML.Text(35), Command.OK, 1) );
			display.setCommandListener ( this );
		}
	}
	// Check the entered password
	public void commandAction (Command cmd, Displayable pswdBox) 
	{
	if (cmd.getCommandType() != Command.OK)
	{
		midlet.exitRequested();
		return;
	}
	try {
		if (Integer.parseInt(((TextBox) pswdBox).getString()) == I.password)
		{
			Display.getDisplay(midlet).setCurrent(nextDisplayable);
			return;
		}
	} catch (NumberFormatException nfe) {
	}
	Display.getDisplay (midlet).setCurrent(
		new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR),
		pswdBox);
	}
	public void paint( Graphics graphics )
	{
		int width = getWidth();
		int height = getHeight();
		graphics.setColor( 0x00000000 );
		graphics.fillRect( 0, 0, width, height );
		if (splashImage != null)
			graphics.drawImage( splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER );
	}
	// Any key skips the splash
	public void keyPressed( int keyCode )
	{
		advance();
	}
}
