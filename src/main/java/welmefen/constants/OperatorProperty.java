/*
 * Flag holder filled by OperatorDictionary; the fence and line-break flags are package-private, so
 * only this package sets them.
 */
package welmefen.constants;

/** The operator dictionary's flags for one operator. */
public class OperatorProperty
{
	public boolean binaryop;
	public boolean largeop;
	public boolean postfix;
	boolean lfence;
	boolean rfence;
	boolean linebreakop;

	public boolean isLFence() { return lfence; }

	public boolean isRFence() { return rfence; }

	public boolean isLineBreakOp() { return linebreakop; }
}
