/*
 * Static helpers that line breaking calls on boxes. They find the operator an embellished box is
 * built on, spot forced breaks and special operators, and check or normalize length values taken
 * from attributes.
 */
package welmefen.util;

import static welmefen.constants.AttributeConstants.LINEBREAK;

import welmefen.schema.Box;
import welmefen.schema.MO;
import welmefen.schema.MPhantom;
import welmefen.schema.MRow;
import welmefen.schema.MSpace;

public class BoxUtilities
{
	private static final String NUMBER = "[+-]?(\\d+(\\.\\d*)?|\\.\\d+)";
	private static final String UNIT = "(em|ex|px|in|cm|mm|pt|pc|%)";
	private static final String[] NAMED_SPACES = { "veryverythinmathspace", "verythinmathspace",
		"thinmathspace", "mediummathspace", "thickmathspace", "verythickmathspace",
		"veryverythickmathspace" };

	/**
	 * The operator that embellishes b: an mo is its own base, and a one-child row or phantom, or a
	 * script or fraction, hands on its first child's base when that is an mo. Otherwise b itself.
	 */
	public static Box getEmbellishedNodeBase(Box b)
	{
		if ( b == null || b instanceof MO )
			return b;
		boolean oneChild = (b instanceof MRow || b instanceof MPhantom) && b.getNumChildren() == 1;
		// Plain Box is matched by exact class, so subclasses such as MRow hand on an operator only
		// through the one-child rule. Example: an mrow holding just an mo "=" yields that mo; an
		// mrow of two children yields itself.
		if ( oneChild || (b.getClass() == Box.class && b.getNumChildren() > 0) )
		{
			Box base = getEmbellishedNodeBase(b.getChild(0));
			if ( base instanceof MO )
				return base;
		}
		return b;
	}

	public static boolean isForcedLinebreak(Box b)
	{
		if ( !(b instanceof MSpace) )
			return false;
		// Read with inheritance, so an mstyle above can force breaks at every mspace inside it.
		String linebreak = b.getAttributeByKey(LINEBREAK);
		return linebreak.equals("newline") || linebreak.equals("indentingnewline");
	}

	public static boolean isInvisibleTimes(Box b) { return b instanceof MO && b.getUData().equals("\u2062"); }

	public static boolean isApplyFunction(Box b) { return b instanceof MO && b.getUData().equals("\u2061"); }

	public static boolean isLargeOperator(Box b) { return b instanceof MO && ((MO) b).getOperatorProperty().largeop; }

	public static boolean isNamedSpace(String value)
	{
		if ( value == null )
			return false;
		if ( value.equals("thinmuspace") || value.equals("medmuspace") || value.equals("thickmuspace") )
			return true;
		// "negative" is eight letters: "negativethinmathspace" checks "thinmathspace"; the mu
		// spaces above accept no such prefix.
		String name = value.startsWith("negative") ? value.substring(8) : value;
		for (int ii = 0; ii < NAMED_SPACES.length; ii++)
			if ( NAMED_SPACES[ii].equals(name) )
				return true;
		return false;
	}

	public static boolean isNumberWithUnit(String value)
	{
		// Matches the whole string and is case-sensitive: "2em", "-1.5pt" and ".5ex" pass, while
		// "2" and "2 em" do not.
		return value != null && value.matches(NUMBER + UNIT);
	}

	public static boolean isNumberWithOptionalUnit(String value)
	{
		return value != null && value.matches(NUMBER + UNIT + "?");
	}

	/** Closes each number up to a unit that follows it after blanks: "2 em" becomes "2em". */
	public static String fixNumbersWithUnitList(String value, short key)
	{
		if ( value == null )
			return null;
		// Needs a digit or dot before the blanks and no lowercase letter after the unit: "-1.5 pt"
		// becomes "-1.5pt", while "2 inches" and "3 apple" stay as they are.
		return value.replaceAll("(\\d|\\.)\\s+" + UNIT + "(?![a-z])", "$1$2");
	}
}
