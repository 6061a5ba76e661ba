/*
 * Classifies an operator by looking its text up in fixed sets of single characters.
 * getOperatorProperty builds one flag object per call, and a relation is flagged as a line break
 * operator as well.
 */
package welmefen.constants;

/** A small operator dictionary: the operators that line breaking tells apart. */
public class OperatorDictionary
{
	private static final String LEFT_FENCES = "([{\u27E8\u2308\u230A";
	private static final String RIGHT_FENCES = ")]}\u27E9\u2309\u230B";
	/** The relations, which are also the line break operators. */
	private static final String RELATIONS = "=\u2260<>\u2264\u2265\u2261\u2248\u223C\u2245\u221D\u2208\u2209"
		+ "\u2282\u2283\u2286\u2287\u2192\u2190\u21D2\u21D4";
	private static final String PUNCTUATION = ",;:";
	private static final String BINARY = "+-\u2212\u00B1\u2213\u00D7\u00B7\u00F7*/\u2218\u2227\u2228\u2229\u222A\u2295\u2297";
	private static final String LARGE = "\u2211\u220F\u2210\u222B\u222C\u222E\u22C3\u22C2";
	private static final String POSTFIX = "!\u2032\u2033\u2034'\u00B0%";

	private static boolean isIn(String set, String op)
	{
		// Only one-character text can match, so an empty or multi-character operator gets every
		// flag false.
		return op.length() == 1 && set.indexOf(op.charAt(0)) >= 0;
	}

	public static boolean isRelationalOp(String op) { return isIn(RELATIONS, op); }

	public static boolean isPunctuationOp(String op) { return isIn(PUNCTUATION, op); }

	public static OperatorProperty getOperatorProperty(String op)
	{
		// A fresh object each time, so changing its public flags never alters the dictionary.
		OperatorProperty prop = new OperatorProperty();
		prop.lfence = isIn(LEFT_FENCES, op);
		prop.rfence = isIn(RIGHT_FENCES, op);
		prop.linebreakop = isIn(RELATIONS, op);
		prop.binaryop = isIn(BINARY, op);
		prop.largeop = isIn(LARGE, op);
		prop.postfix = isIn(POSTFIX, op);
		return prop;
	}
}
