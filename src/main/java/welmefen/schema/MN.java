/*
 * Number token box, measured and painted like any other leaf.
 */
package welmefen.schema;

public class MN extends Box
{
}
