/*
 * Attribute table kept as parallel arrays: entry i of ATTRIBUTE_KEYS, ATTRIBUTE_NAMES and
 * ATTRIBUTE_DEFAULTS describes one attribute, so all three must keep the same length and order.
 * Box searches them by value to map names to keys and to find defaults, so the keys need not be
 * contiguous.
 */
package welmefen.constants;

/**
 * Keys of the attributes that line breaking reads and the dialogs edit, with the name and the
 * default of each. A default that names another attribute ("indentalign", "indentshift") tells the
 * reader to take that attribute's value instead.
 */
public interface AttributeConstants
{
	short ID = 66;
	short LINEBREAK = 73;
	short LINELEADING = 103;
	short LINEBREAKSTYLE = 104;
	short LINEBREAKMULTCHAR = 105;
	short INDENTALIGN = 106;
	short INDENTSHIFT = 107;
	short INDENTTARGET = 108;
	short INDENTALIGNFIRST = 109;
	short INDENTSHIFTFIRST = 110;
	short INDENTALIGNLAST = 111;
	short INDENTSHIFTLAST = 112;
	short DSI_LINEFILLWEIGHTING = 114;
	short DSI_INDENTAMOUNT = 115;

	short[] ATTRIBUTE_KEYS = { ID, LINEBREAK, LINELEADING, LINEBREAKSTYLE, LINEBREAKMULTCHAR,
		INDENTALIGN, INDENTSHIFT, INDENTTARGET, INDENTALIGNFIRST, INDENTSHIFTFIRST,
		INDENTALIGNLAST, INDENTSHIFTLAST, DSI_LINEFILLWEIGHTING, DSI_INDENTAMOUNT };
	String[] ATTRIBUTE_NAMES = { "id", "linebreak", "lineleading", "linebreakstyle", "linebreakmultchar",
		"indentalign", "indentshift", "indenttarget", "indentalignfirst", "indentshiftfirst",
		"indentalignlast", "indentshiftlast", "dsi:linefillweighting", "dsi:indentamount" };
	/**
	 * Box.getAttributeByKey returns these strings as they stand, without following the attribute a
	 * default names.
	 */
	String[] ATTRIBUTE_DEFAULTS = { "", "auto", "", "", "",
		"auto", "0", "", "indentalign", "indentshift",
		"indentalign", "indentshift", "", "" };
}
