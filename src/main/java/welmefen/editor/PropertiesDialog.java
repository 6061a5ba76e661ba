/*
 * Shared base for non-modal dialogs tied to one StyleEditorPanel. Both constructors end in init,
 * which wires the four buttons to actionPerformed, starts with Apply disabled and focuses
 * firstFocusable when the window opens. Apply becomes enabled after any item change or typed key,
 * so a subclass must register the dialog as a listener on its fields. OK runs apply and closes the
 * dialog only if apply leaves valid true.
 */
package welmefen.editor;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import welmefen.app.StyleEditorPanel;
import welmefen.resources.Messages;

/**
 * Base of the dialogs that show and edit the attributes of the selection. It makes the OK, Apply,
 * Cancel and Help buttons; a subclass lays them out, fills in its fields and applies them.
 */
public abstract class PropertiesDialog extends JDialog implements ItemListener, KeyListener, ActionListener {

    public static final String AUTOMATIC = "automatic";
    public static final String INHERITED = "inherited";

    protected StyleEditorPanel editorPanel;
    protected SelectionAttributes sAttribs;
    protected JPanel buttonPanel = new JPanel();
    protected JButton okButton = new JButton(Messages.getString("OK"));
    protected JButton applyButton = new JButton(Messages.getString("Apply"));
    protected JButton cancelButton = new JButton(Messages.getString("Cancel"));
    protected JButton helpButton = new JButton(Messages.getString("Help"));
    protected Component firstFocusable;
    /**
     * Set true just before OK runs apply; apply may clear it to keep the dialog open.
     */
    protected boolean valid;
    /**
     * The field that showAlertMessage gives the focus back to; null means the focus is not moved.
     */
    protected Component invalidInput;

    public PropertiesDialog(StyleEditorPanel panel, Frame parentFrame) {
        // false makes the dialog non-modal, so the editor stays usable while it is open.
        super(parentFrame, false);
        init(panel);
    }

    public PropertiesDialog(StyleEditorPanel panel, Dialog parentDialog) {
        super(parentDialog, false);
        init(panel);
    }

    private void init(StyleEditorPanel panel) {
        editorPanel = panel;
        okButton.addActionListener(this);
        applyButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        // Stays disabled until an edit is reported through itemStateChanged or keyTyped.
        applyButton.setEnabled(false);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (firstFocusable != null) {
                    firstFocusable.requestFocusInWindow();
                }
            }
        });
    }

    protected abstract void apply();

    protected abstract boolean validateProperties();

    public abstract void updateProperties(SelectionAttributes selectionAttribs);

    /** Tells that the named field holds an invalid value, then gives that field the focus back. */
    protected void showAlertMessage(String name) {
        // The message dialog is modal and blocks until dismissed; its text is "Invalid value for"
        // passed through Messages, then a space, then name.
        JOptionPane.showMessageDialog(this, Messages.getString("Invalid value for") + " " + name,
                                      getTitle(), JOptionPane.ERROR_MESSAGE);
        if (invalidInput != null) {
            invalidInput.requestFocus();
        }
    }

    public void itemStateChanged(ItemEvent e) {
        applyButton.setEnabled(true);
    }

    public void keyTyped(KeyEvent e) {
        applyButton.setEnabled(true);
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    /** The buttons, and Enter in a text field, which does what OK does. */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == applyButton) {
            apply();
        } else if (source == cancelButton) {
            setVisible(false);
        } else if (source == helpButton) {
            // The help text's key is the title plus " help"; when the bundle has no such entry,
            // the key itself is shown.
            JOptionPane.showMessageDialog(this, Messages.getString(getTitle() + " help"), getTitle(),
                                          JOptionPane.INFORMATION_MESSAGE);
        } else {
            // Any other source, OK or Enter in a field, lands here; Apply alone never resets valid
            // and never closes the dialog.
            valid = true;
            apply();
            if (valid) {
                setVisible(false);
            }
        }
    }
}
