/*
 * Spacing box: zero width in layout, and siblings can be skipped over it.
 */
package welmefen.schema;

public class MSpace extends Box
{
}
