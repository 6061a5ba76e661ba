/*
 * Equation used by the editor, built exactly like the base class.
 */
package welmefen.app;

import welmefen.schema.Box;

/** The editor's equation, whose lines are packed full. */
public class EEquation extends Equation
{
	public EEquation(Box root, int pointSize)
	{
		super(root, pointSize);
	}
}
