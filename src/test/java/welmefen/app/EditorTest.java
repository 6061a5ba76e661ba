/*
 * End-to-end Swing tests of the editor. Each test starts with a frame about 80 percent as wide as
 * the one-line equation y = x + 1 = z, so it breaks into two lines, plus the line break dialog
 * attached to the panel. Helpers click boxes at their painted position, find dialog widgets by
 * type and order, press buttons by label and close modal alerts from a second thread. Every GUI
 * step runs through invokeAndWait, so assertions see its effects.
 */
package welmefen.app;

import static org.junit.Assert.*;
import static welmefen.constants.AttributeConstants.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welmefen.editor.LinebreakPropDialog;
import welmefen.editor.MSBlinkAdaptor;
import welmefen.schema.Box;
import welmefen.schema.LineBreakManagerTest;

public class EditorTest {
    private JFrame frame;
    private StyleEditorPanel panel;
    private LinebreakPropDialog dialog;
    private Box x, plus, eq2;

    @Before
    public void open() throws Exception {
        // y = x + 1 = z, too wide for the panel: it breaks before the second "="
        final Box root = LineBreakManagerTest.read("<mrow><mi>y</mi><mo>=</mo><mi>x</mi><mo>+</mo><mn>1</mn>"
            + "<mo>=</mo><mi>z</mi></mrow>");
        // The row sits two levels below the root, under the wrapping mstyle.
        Box row = root.getChild(0).getChild(0);
        x = row.getChild(2);
        plus = row.getChild(3);
        eq2 = row.getChild(5);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            panel = new StyleEditorPanel(new EEquation(root, 24));
            frame.getContentPane().add(panel);
            // A huge width lays the equation out unbroken first, so the root width is the one-line
            // width used to size the frame.
            panel.equation.layout(10000);
            frame.setSize(panel.equation.root.getWidth() * 8 / 10 + 2 * EditorPanel.MARGIN, 200);
            dialog = new LinebreakPropDialog(panel, frame);
            panel.setPropertiesDialog(dialog);
            frame.setVisible(true);
            dialog.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> { dialog.dispose(); frame.dispose(); });
    }

    private void click(Box b) throws Exception {
        Rectangle r = panel.equation.getPaintedBounds(b);
        // Presses 2 pixels inside the box's painted top-left corner, shifted by MARGIN into panel
        // coordinates; invokeAndWait makes the selection reach the dialog before the caller
        // continues.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0,
            EditorPanel.MARGIN + r.x + 2, EditorPanel.MARGIN + r.y + 2, 1, false)));
    }

    private <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        // Depth-first over children; a matching component is collected without looking inside it.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            else if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    private JComboBox<?> combo(int index) {
        // Indices count components of that type in container order, so a layout change in the
        // dialog shifts them.
        return find(dialog.getContentPane(), JComboBox.class, new ArrayList<JComboBox>()).get(index);
    }

    private JTextField field(int index) {
        return find(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(index);
    }

    private void press(String button) throws Exception {
        // Clicks every button with that text, each on the event thread.
        for (AbstractButton b : find(dialog.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>()))
            if (b.getText().equals(button))
                SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    private int line(Box b) {
        return panel.equation.getPaintedBounds(b).y / (panel.equation.root.getHeight() + 5);
    }

    /** Presses the button, and closes the alert that it opens; gives the alert's text, or null. */
    private String pressAndCloseAlert(String button) throws Exception {
        final String[] message = new String[1];
        // Runs apart from the event thread because the modal alert blocks doClick inside
        // invokeAndWait until it is closed. Polls every 100 ms, at most 20 times, for a showing
        // dialog other than the editor's, takes its option pane message and disposes it.
        Thread closer = new Thread(() -> {
            for (int tries = 0; tries < 20 && message[0] == null; tries++) {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog && w != dialog) {
                        message[0] = (String) find((JDialog) w, JOptionPane.class, new ArrayList<JOptionPane>()).get(0).getMessage();
                        SwingUtilities.invokeLater(w::dispose);
                    }
                try { Thread.sleep(100); } catch (InterruptedException e) { }
            }
        });
        closer.start();
        press(button);
        closer.join();
        // Null when no alert showed within about two seconds.
        return message[0];
    }

    @Test
    public void dialogShowsAndAppliesTheAttributesAndTheEquationBreaksAnew() throws Exception {
        assertEquals(0, line(plus));
        assertEquals(1, line(eq2));
        click(plus);
        assertTrue(combo(0).isEnabled());
        assertEquals("auto", combo(0).getSelectedItem());
        assertEquals("automatic", combo(1).getSelectedItem());
        assertEquals("inherited", field(0).getText());
        assertEquals("", field(3).getText());
        // A forced newline on plus and a spaced, upper-case lineleading; Apply stores the
        // lineleading closed up and in lower case, and plus moves to the second line with the
        // token after it.
        SwingUtilities.invokeAndWait(() -> { combo(0).setSelectedItem("newline"); field(0).setText("2 EM"); });
        press("Apply");
        assertEquals("newline", plus.getExplicitAttribute(LINEBREAK));
        assertEquals("2em", plus.getExplicitAttribute(LINELEADING));
        assertEquals(1, line(plus));
        assertEquals(1, line(plus.getNextSibling(false)));
        assertEquals(0, line(x));

        click(plus);
        assertEquals("newline", combo(0).getSelectedItem());
        assertEquals("2em", field(0).getText());
        // Choosing auto and clearing the field removes both attributes, and the original break
        // returns.
        SwingUtilities.invokeAndWait(() -> { combo(0).setSelectedItem("auto"); field(0).setText(""); });
        press("Apply");
        assertNull(plus.getExplicitAttribute(LINEBREAK));
        assertNull(plus.getExplicitAttribute(LINELEADING));
        assertEquals(0, line(plus));
        assertEquals(1, line(eq2));
    }

    @Test
    public void invalidEntryAlertsAndWritesNothing() throws Exception {
        click(x);
        SwingUtilities.invokeAndWait(() -> {
            field(2).setText("3 apple");
            // The typed 's' is appended to the text and enables Apply through keyTyped.
            field(2).dispatchEvent(new KeyEvent(field(2), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 's'));
        });
        // The rejected value writes nothing and stays in the field for correction.
        assertEquals("Invalid value for indentshift", pressAndCloseAlert("Apply"));
        assertNull(x.getExplicitAttribute(INDENTSHIFT));
        assertEquals("3 apples", field(2).getText());
        // A valid length passes without an alert and is stored with the blank removed.
        SwingUtilities.invokeAndWait(() -> field(2).setText("-1.5 pt"));
        assertNull(pressAndCloseAlert("Apply"));
        assertEquals("-1.5pt", x.getExplicitAttribute(INDENTSHIFT));
    }

    @Test
    public void clickOnTheSelectedBoxSelectsItWholeAndWritesToItsParent() throws Exception {
        click(x);
        // The second press on the same box selects it whole, which disables the linebreak combo
        // and sends the edit to the parent instead.
        click(x);
        assertFalse(combo(0).isEnabled());
        SwingUtilities.invokeAndWait(() -> combo(2).setSelectedItem("left"));
        press("Apply");
        assertEquals("left", x.getParent().getExplicitAttribute(INDENTALIGN));
        assertNull(x.getExplicitAttribute(INDENTALIGN));
    }

    @Test
    public void cursorBlinksUntilThePanelIsRemoved() throws Exception {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final EditorPanel blinking = new EditorPanel(new EEquation(LineBreakManagerTest.read("<mi>a</mi>"), 24)) {
            // Overrides record calls instead of repainting, in the order the blinker makes them.
            public void drawCursor() { calls.add("draw"); }
            public void eraseCursor() { calls.add("erase"); }
        };
        SwingUtilities.invokeAndWait(() -> frame.getContentPane().add(blinking));
        Thread.sleep(1500);
        // Over 1.5 seconds the blinker has drawn, erased and drawn again, starting with draw.
        assertEquals(Arrays.asList("draw", "erase", "draw"), calls.subList(0, 3));
        SwingUtilities.invokeAndWait(() -> frame.getContentPane().remove(blinking));
        // Waits out a call already under way, then checks that no more arrive for 1.3 seconds.
        Thread.sleep(700);
        int count = calls.size();
        Thread.sleep(1300);
        assertEquals(count, calls.size());
        // an owner given a moment after the blinker is made is blinked too
        MSBlinkAdaptor late = new MSBlinkAdaptor();
        Thread.sleep(100);
        late.setOwner(blinking);
        Thread.sleep(300);
        late.destroy();
        assertTrue(calls.size() > count);
    }

    @Test
    public void startOpensTheFileBrokenIntoLinesBesideTheDialog() throws Exception {
        EquationEditor.main(new String[] { "examples/quadratic.mml" });
        // An empty task queued behind main's invokeLater returns only after the window is built.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().equals("examples/quadratic.mml")) {
                StyleEditorPanel started = find(f, StyleEditorPanel.class, new ArrayList<StyleEditorPanel>()).get(0);
                assertTrue(started.equation.breaks.size() > 1);
                assertTrue(f.getOwnedWindows()[0] instanceof LinebreakPropDialog);
                assertTrue(f.getOwnedWindows()[0].isShowing());
                SwingUtilities.invokeAndWait(() -> f.dispose());
                return;
            }
        fail("no editor window");
    }

    @Test
    public void startWithoutAReadableFileSaysSoAndExits() throws Exception {
        for (String[] args : new String[][] { {}, { "README.md" } }) {
            // A child JVM with this class path, since main ends in System.exit.
            List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), EquationEditor.class.getName()));
            command.addAll(Arrays.asList(args));
            Process p = new ProcessBuilder(command).start();
            String err = new String(p.getErrorStream().readAllBytes());
            assertEquals(1, p.waitFor());
            // err serves as the assertion message; the output must be exactly one line.
            assertEquals(err, 1, err.split("\n").length);
        }
    }
}
