package O;

// Reader settings
final class I
{
	static int  options;                // Bits 20-23 letter spacing
	static char firstLetter = '\u0410'; // First and last letter placed at 0xC0..0xFF of the 8-bit font layout
	static char lastLetter  = '\u044F';
	static int  fontStyle;              // Bits 0-1 size, bit 2 bold
	static int  textColor;              // 0xRRGGBB
	/**
	 * Set by startApp from the Password application property, parsed as decimal.
	 */
	static int  password;               // 0 or 0x01020304 when none
}
