/*
 * Swing panel that owns one equation, breaks it again at its inner width whenever Swing lays the
 * panel out, and paints it inset by MARGIN on every side. A blinker made at construction calls
 * drawCursor and eraseCursor, which only flip a flag and repaint. Painting then draws a vertical
 * bar at the right edge of the cursor box. The blinker is destroyed when the panel is removed from
 * its displayed container, so no more calls arrive.
 */
package welmefen.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

import welmefen.editor.BlinkAdaptor;
import welmefen.editor.MSBlinkAdaptor;
import welmefen.schema.Box;

/** Shows an equation broken at the panel's width, with a blinking cursor. */
public class EditorPanel extends JPanel {
    protected static final int MARGIN = 10;

    protected EEquation equation;
    private BlinkAdaptor blinkAdaptor;
    /**
     * Volatile because the blinker thread writes it and the event thread reads it while painting.
     */
    private volatile boolean cursorShown;

    public EditorPanel(EEquation equation) {
        this.equation = equation;
        setBackground(Color.white);
        blinkAdaptor = new MSBlinkAdaptor();
        blinkAdaptor.setOwner(this);
    }

    /** Breaks the equation anew at the panel's new size. */
    public void doLayout() {
        super.doLayout();
        repaintEquation();
    }

    /** Lays the equation out again at the panel's width and repaints it. */
    public void repaintEquation() {
        // Example: a panel 560 pixels wide breaks the equation at 540.
        equation.layout(getWidth() - 2 * MARGIN);
        repaint();
    }

    public Dimension getPreferredSize() {
        Rectangle bounds = equation.getTrueBoundingBox();
        // Uses the one-line bounds recorded before breaking, so the preferred size asks for the
        // unbroken width.
        return new Dimension(bounds.width + 2 * MARGIN, bounds.height + 2 * MARGIN);
    }

    public void removeNotify() {
        blinkAdaptor.destroy();
        super.removeNotify();
    }

    // Called on the blinker's thread.
    public void drawCursor() {
        cursorShown = true;
        repaint();
    }

    public void eraseCursor() {
        cursorShown = false;
        repaint();
    }

    /** The box that the cursor stands after: the last token. */
    protected Box getCursorBox() {
        Box b = equation.root;
        while (b.getNumChildren() > 0) {
            b = b.getChild(b.getNumChildren() - 1);
        }
        return b;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.translate(MARGIN, MARGIN);
        equation.paint(g);
        Rectangle r = equation.getPaintedBounds(getCursorBox());
        if (cursorShown && r != null) {
            g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
        }
        g.translate(-MARGIN, -MARGIN);
    }
}
