/*
 * Command-line entry point: reads one MathML file, then on the event thread builds a frame holding
 * a style editor panel at point size 24 and a properties dialog wired to that panel, shown just
 * right of the frame. A wrong argument count or an unreadable file prints one line to stderr and
 * exits with status 1.
 */
package welmefen.app;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import welmefen.editor.LinebreakPropDialog;
import welmefen.parser.mathml.MathMLReader;
import welmefen.schema.Box;

/** Opens the MathML file named by the one argument in the editor window. */
public class EquationEditor {
    public static void main(final String[] args) {
        if (args.length != 1) {
            System.err.println("usage: EquationEditor FILE.mml");
            System.exit(1);
        }
        final Box root;
        try {
            root = MathMLReader.read(new File(args[0]));
        } catch (Exception e) {
            System.err.println("cannot read " + args[0] + ": " + e.getMessage());
            System.exit(1);
            // Never reached after exit, but it lets the compiler see root as assigned on every
            // path that continues.
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(args[0]);
                StyleEditorPanel panel = new StyleEditorPanel(new EEquation(root, 24));
                frame.getContentPane().add(panel);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(560, 300);
                LinebreakPropDialog dialog = new LinebreakPropDialog(panel, frame);
                panel.setPropertiesDialog(dialog);
                frame.setVisible(true);
                dialog.setLocation(frame.getX() + frame.getWidth(), frame.getY());
                dialog.setVisible(true);
            }
        });
    }
}
