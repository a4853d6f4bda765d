package O;

// Reader settings
final class I
{
	static int  o;            // Options: bits 20-23 letter spacing
	static char a = '\u0410'; // First and last letter placed at 0xC0..0xFF of the 8-bit font layout
	static char j = '\u044F';
	static int  f;            // Font style: bits 0-1 size, bit 2 bold
	static int  r;            // Text colour 0xRRGGBB
	static int  z;            // Password, 0 or 0x01020304 when none
}
