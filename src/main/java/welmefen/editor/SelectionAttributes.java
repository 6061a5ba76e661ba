/*
 * Value pair made on each click: the box hit, and whether that same box was already selected.
 */
package welmefen.editor;

import welmefen.schema.Box;

/** The selected box, and whether it is selected whole. */
public class SelectionAttributes {
    public Box top;
    private boolean wholeSelected;

    public SelectionAttributes(Box top, boolean wholeSelected) {
        this.top = top;
        this.wholeSelected = wholeSelected;
    }

    public boolean isWholeSelected() {
        return wholeSelected;
    }
}
