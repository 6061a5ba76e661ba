/*
 * Box whose children the layout stacks vertically.
 */
package welmefen.schema;

public class MTable extends Box
{
}
