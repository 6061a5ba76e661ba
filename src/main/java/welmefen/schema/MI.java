/*
 * Identifier token box; layout and painting treat it as a plain leaf.
 */
package welmefen.schema;

public class MI extends Box
{
}
