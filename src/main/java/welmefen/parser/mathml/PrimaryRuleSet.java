/*
 * Decides whether an operator box acts as a unary postfix operator.
 */
package welmefen.parser.mathml;

import welmefen.schema.Box;
import welmefen.schema.MO;

public class PrimaryRuleSet
{
	/** An operator that the dictionary marks postfix, or that ends a row of two or more. */
	public static boolean isUnaryPostfixOp(Box b)
	{
		if ( !(b instanceof MO) )
			return false;
		if ( ((MO) b).getOperatorProperty().postfix )
			return true;
		// Example: the last mo of a two-child row counts, but an mo alone in its row does not.
		return b.getParent() != null && b.getParent().getNumChildren() > 1 && b.isLastChild();
	}
}
