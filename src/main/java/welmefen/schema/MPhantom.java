/*
 * Box whose content is laid out but never painted or hit.
 */
package welmefen.schema;

public class MPhantom extends Box
{
	/** A phantom hides its content. */
	public boolean isPhantomMode() { return true; }
}
