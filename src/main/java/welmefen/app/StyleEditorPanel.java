/*
 * Adds click selection and a properties dialog to the editor panel. A mouse press is moved into
 * equation coordinates and resolved to the deepest box whose painted bounds contain it. That box
 * becomes the selection, the cursor box and what the dialog is given. Painting frames the selected
 * box and every ancestor in blue.
 */
package welmefen.app;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import welmefen.editor.PropertiesDialog;
import welmefen.editor.SelectionAttributes;
import welmefen.schema.Box;

/**
 * The editor panel with a selection: a click selects the innermost box under the pointer, a second
 * click on it selects it whole. Each selection goes to the registered properties dialog.
 */
public class StyleEditorPanel extends EditorPanel {
    private SelectionAttributes selection;
    private PropertiesDialog propertiesDialog;

    public StyleEditorPanel(EEquation equation) {
        super(equation);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                select(e.getX() - MARGIN, e.getY() - MARGIN);
            }
        });
    }

    public void setPropertiesDialog(PropertiesDialog dialog) {
        propertiesDialog = dialog;
    }

    private void select(int x, int y) {
        Box hit = null;
        // Descends one level per pass, taking the first child whose painted bounds hold the point;
        // hidden children have no bounds and are never hit.
        for (Box b = equation.root; b != null; ) {
            Box inner = null;
            for (int ii = 0; ii < b.getNumChildren() && inner == null; ii++) {
                Rectangle r = equation.getPaintedBounds(b.getChild(ii));
                if (r != null && r.contains(x, y)) {
                    inner = b.getChild(ii);
                }
            }
            hit = b;
            b = inner;
        }
        // A press on empty space reaches only the root and leaves the current selection as it is.
        if (hit == equation.root) {
            return;
        }
        // Example: pressing x twice gives a plain selection, then a whole one; pressing another
        // box starts plain again.
        selection = new SelectionAttributes(hit, selection != null && selection.top == hit);
        if (propertiesDialog != null) {
            propertiesDialog.updateProperties(selection);
        }
    }

    /** Frames the selection top and each of its ancestors. */
    public void highlightAncestry() {
        repaint();
    }

    public void clearSelection() {
        selection = null;
        repaint();
    }

    protected Box getCursorBox() {
        return selection != null ? selection.top : super.getCursorBox();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (selection == null) {
            return;
        }
        g.setColor(Color.blue);
        // Each frame grows by two more pixels per level up (1, 3, 5, ...) so nested frames stay
        // apart; MARGIN is added here because the parent undid its translation.
        int grow = 1;
        for (Box b = selection.top; b != null; b = b.getParent(), grow += 2) {
            Rectangle r = equation.getPaintedBounds(b);
            if (r != null) {
                g.drawRect(MARGIN + r.x - grow, MARGIN + r.y - grow, r.width + 2 * grow, r.height + 2 * grow);
            }
        }
    }
}
