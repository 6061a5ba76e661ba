/*
 * Table cell, treated as a row, so its children run left to right.
 */
package welmefen.schema;

public class MTd extends MRow
{
}
