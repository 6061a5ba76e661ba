/*
 * Operator box whose dictionary flags follow from its text.
 */
package welmefen.schema;

import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorProperty;

public class MO extends Box
{
	/**
	 * Recomputed from udata on every call, so changing the text changes the flags.
	 */
	public OperatorProperty getOperatorProperty() { return OperatorDictionary.getOperatorProperty(udata); }

	/** First or last in its row, a binary operator is a prefix or postfix use. */
	public boolean isBinary() { return getOperatorProperty().binaryop && !isFirstChild() && !isLastChild(); }
}
