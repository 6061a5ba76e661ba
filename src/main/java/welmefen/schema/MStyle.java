/*
 * Row whose explicit attributes are inherited by every box inside it.
 */
package welmefen.schema;

public class MStyle extends MRow
{
}
