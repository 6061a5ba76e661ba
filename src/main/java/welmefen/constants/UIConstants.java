/*
 * Shared font for dialogs: the plain dialog face at 12 points.
 */
package welmefen.constants;

import java.awt.Font;

public interface UIConstants
{
	Font DIALOG_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
}
