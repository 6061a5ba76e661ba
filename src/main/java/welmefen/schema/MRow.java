/*
 * Horizontal group; one holding a single child hands on its operator base.
 */
package welmefen.schema;

public class MRow extends Box
{
}
