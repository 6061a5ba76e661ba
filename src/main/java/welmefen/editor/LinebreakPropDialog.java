/*
 * Edits the line-breaking and indentation attributes of one box in the equation editor.
 * updateProperties reads the explicit attributes of the selection top into combo boxes and text
 * fields, and shows a default such as "auto", AUTOMATIC or INHERITED where no value is set. The
 * selection top is sAttribs.top, or its parent when isWholeSelected is true. apply first validates
 * the length fields. It then writes each non-default value back with setAttributeByKey, removes
 * the attribute where the control shows its default, and finally clears the selection and
 * repaints. The dialog registers itself as the listener on every control.
 */
package welmefen.editor;

import static welmefen.constants.AttributeConstants.*;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MO;
import welmefen.schema.MSpace;
import welmefen.util.BoxUtilities;

/**
 * Each attribute has one label and one control. The label texts are the attribute names
 * themselves; only the dialog title goes through Messages.
 */
public class LinebreakPropDialog extends PropertiesDialog {

    private JPanel choicesPanel = new JPanel();
    private JLabel linebreakLabel = new JLabel("linebreak");
    /**
     * The first entry, "auto", is the default. apply removes LINEBREAK when it is chosen instead
     * of storing it, and updateProperties selects it when the box has no explicit value.
     */
    private final static String[] LINEBREAK_OPTIONS = {"auto","newline","nobreak","goodbreak","badbreak"};
    private JComboBox linebreakChoice = new JComboBox(LINEBREAK_OPTIONS);
    private JLabel lineleadingLabel = new JLabel("lineleading");
    /**
     * Text fields are eight columns wide. Five of them show INHERITED when the box has no explicit
     * value, while indenttargetField is left empty instead.
     */
    private JTextField lineleadingField = new JTextField(8);
    private JLabel linebreakstyleLabel = new JLabel("linebreakstyle");
    /**
     * The default entry is the AUTOMATIC constant, not a literal. apply and updateProperties
     * compare against that same constant, so all three must stay in step.
     */
    private final static String[] LINEBREAKSTYLE_OPTIONS = {AUTOMATIC,"before","after"};
    private JComboBox linebreakstyleChoice = new JComboBox(LINEBREAKSTYLE_OPTIONS);
    private JLabel linebreakmultcharLabel = new JLabel("linebreakmultchar");
    private JTextField linebreakmultcharField = new JTextField(8);
    private JLabel indentalignLabel = new JLabel("indentalign");
    private final static String[] INDENTALIGN_OPTIONS = {"auto","left","center","right","id"};
    private JComboBox indentalignChoice = new JComboBox(INDENTALIGN_OPTIONS);
    private JLabel indentshiftLabel = new JLabel("indentshift");
    private JTextField indentshiftField = new JTextField(8);
    private JLabel indenttargetLabel = new JLabel("indenttarget");
    private JTextField indenttargetField = new JTextField(8);
    private JLabel indentalignfirstLabel = new JLabel("indentalignfirst");
    /**
     * Besides the values of INDENTALIGN_OPTIONS this list offers "indentalign"; apply stores it
     * like any other choice that is not "auto".
     */
    private final static String[] INDENTALIGNFIRST_OPTIONS = {"auto","left","center","right","id","indentalign"};
    private JComboBox indentalignfirstChoice = new JComboBox(INDENTALIGNFIRST_OPTIONS);
    private JLabel indentshiftfirstLabel = new JLabel("indentshiftfirst");
    private JTextField indentshiftfirstField = new JTextField(8);
    private JLabel indentalignlastLabel = new JLabel("indentalignlast");
    /**
     * Same entries as INDENTALIGNFIRST_OPTIONS, held in a separate array.
     */
    private final static String[] INDENTALIGNLAST_OPTIONS = {"auto","left","center","right","id","indentalign"};
    private JComboBox indentalignlastChoice = new JComboBox(INDENTALIGNLAST_OPTIONS);
    private JLabel indentshiftlastLabel = new JLabel("indentshiftlast");
    private JTextField indentshiftlastField = new JTextField(8);

/*****************************************************************************
* Constructor <code>LinebreakPropDialog</code>.
*
* @param panel             The editor panel.
* @param parentFrame       The parent frame of the dialog.
*****************************************************************************/

    public LinebreakPropDialog(StyleEditorPanel panel, Frame parentFrame) {
        super(panel,parentFrame);
        // Both constructors end here; they differ only in the kind of owner they pass to the
        // superclass.
        initUI();
    }

/*****************************************************************************
* Constructor <code>LinebreakPropDialog</code>.
*
* @param panel             The editor panel.
* @param parentDialog      The parent dialog of the dialog.
*****************************************************************************/

    public LinebreakPropDialog(StyleEditorPanel panel, Dialog parentDialog) {
        super(panel,parentDialog);
        initUI();
    }

/*****************************************************************************
* Construct the user interface.
*****************************************************************************/

    private void initUI() {
        setTitle(Messages.getString("Linebreak Attributes"));
	setFont(UIConstants.DIALOG_FONT);
        Container dialogPane = getContentPane();
        dialogPane.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        choicesPanel.setLayout(new GridBagLayout());

        // Each attribute takes one row. The label ends with RELATIVE width and no stretch; the
        // control takes REMAINDER, which closes the row, and weight 1 so it absorbs extra width.
        // weightx, anchor, fill and gridwidth are reset for every component because the one
        // constraints object is reused throughout.
        constraints.insets = new Insets(4,4,4,4);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(linebreakLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(linebreakChoice,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(lineleadingLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(lineleadingField,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(linebreakstyleLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(linebreakstyleChoice,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(linebreakmultcharLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(linebreakmultcharField,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indentalignLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indentalignChoice,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indentshiftLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indentshiftField,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indenttargetLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indenttargetField,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indentalignfirstLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indentalignfirstChoice,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indentshiftfirstLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indentshiftfirstField,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indentalignlastLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indentalignlastChoice,constraints);
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(indentshiftlastLabel,constraints);
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(indentshiftlastField,constraints);

        // OK, Apply and Cancel sit side by side at width 1. Help takes REMAINDER with weight 1 and
        // an EAST anchor, so its cell gets the spare width and the button is pushed to the right
        // edge.
        buttonPanel.setLayout(new GridBagLayout());
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(okButton,constraints);
        buttonPanel.add(applyButton,constraints);
        buttonPanel.add(cancelButton,constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        buttonPanel.add(helpButton,constraints);

        // gridwidth is still REMAINDER from the Help button, so the choices panel and the button
        // panel each take a full row of the content pane, one under the other. fill stays
        // HORIZONTAL for both.
        constraints.insets = new Insets(6,4,2,4);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        dialogPane.add(choicesPanel,constraints);
        constraints.insets = new Insets(2,4,4,4);
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        // weighty is 0 here and 1 on the choices panel, so any extra height goes to the choices
        // row.
        dialogPane.add(buttonPanel,constraints);

        // Add listeners to the components.

        linebreakChoice.addItemListener(this);
        linebreakstyleChoice.addItemListener(this);
        indentalignChoice.addItemListener(this);
        indentalignfirstChoice.addItemListener(this);
        indentalignlastChoice.addItemListener(this);
        // Each text field, indenttargetField included, is registered twice: as a key listener for
        // typing and, below, as an action listener for Enter. The five combo boxes above use item
        // listeners instead.
        lineleadingField.addKeyListener(this);
        linebreakmultcharField.addKeyListener(this);
        indentshiftField.addKeyListener(this);
        indenttargetField.addKeyListener(this);
        indentshiftfirstField.addKeyListener(this);
        indentshiftlastField.addKeyListener(this);
        lineleadingField.addActionListener(this);
        linebreakmultcharField.addActionListener(this);
        indentshiftField.addActionListener(this);
        indenttargetField.addActionListener(this);
        indentshiftfirstField.addActionListener(this);
        indentshiftlastField.addActionListener(this);

        // Stored in the inherited firstFocusable field; it is the control in the top row of the
        // layout.
        firstFocusable = linebreakChoice;

        // Set the size of the dialog.

        pack();
        // pack sizes the dialog to the laid-out rows first; turning off resizing afterwards keeps
        // that size.
        setResizable(false);
    }

/*****************************************************************************
* Apply the properties to the selection.
*****************************************************************************/

    protected void apply() {
        // Without loaded attributes there is no box to change, so nothing is validated or written.
        if (sAttribs == null || sAttribs.top == null) {
            return;
        }

        // Restore the initial "inherited" value to the input fields

        if (lineleadingField.getText().length() == 0) {
            // A field the user emptied is put back to INHERITED before validation. It then passes
            // the INHERITED check, and the matching attribute is removed below instead of being
            // set to an empty string. The caret goes to the end of the restored text.
            // indenttargetField is not restored; for it, empty text is what leads to removal.
            lineleadingField.setText(INHERITED);
            lineleadingField.setCaretPosition(INHERITED.length());
        }
        if (linebreakmultcharField.getText().length() == 0) {
            linebreakmultcharField.setText(INHERITED);
            linebreakmultcharField.setCaretPosition(INHERITED.length());
        }
        if (indentshiftField.getText().length() == 0) {
            indentshiftField.setText(INHERITED);
            indentshiftField.setCaretPosition(INHERITED.length());
        }
        if (indentshiftfirstField.getText().length() == 0) {
            indentshiftfirstField.setText(INHERITED);
            indentshiftfirstField.setCaretPosition(INHERITED.length());
        }
        if (indentshiftlastField.getText().length() == 0) {
            indentshiftlastField.setText(INHERITED);
            indentshiftlastField.setCaretPosition(INHERITED.length());
        }

        // Validate input then set the properties.

        valid = validateProperties();
        // validateProperties stops at the first bad length field, so on failure this returns
        // before any attribute is written and the box is left unchanged.
        if (!valid) {
            return;
        }

        String propertyValue;
        // Resolved from the same sAttribs that updateProperties stored, so the box written to is
        // the one whose values were shown.
        Box selectionTop = getSelectionTop();

        propertyValue = (String) linebreakChoice.getSelectedItem();
        // A choice equal to the list's default is expressed by removing the attribute, not by
        // storing "auto". For example, choosing "newline" sets LINEBREAK to "newline", and
        // switching back to "auto" deletes it. For a box that is not an MO or MSpace,
        // updateProperties forced "auto", so LINEBREAK is always removed there.
        if (!propertyValue.equals("auto")) {
            selectionTop.setAttributeByKey(LINEBREAK, propertyValue);
        } else {
            selectionTop.removeAttributeByKey(LINEBREAK);
        }

        // Text fields follow the same rule with INHERITED as the default. The stored text is
        // exactly what validateProperties left in the field: lowercased and passed through
        // fixNumbersWithUnitList.
        if (!lineleadingField.getText().equals(INHERITED)) {
            selectionTop.setAttributeByKey(LINELEADING, lineleadingField.getText());
        } else {
            selectionTop.removeAttributeByKey(LINELEADING);
        }

        propertyValue = (String) linebreakstyleChoice.getSelectedItem();
        if (!propertyValue.equals(AUTOMATIC)) {
            selectionTop.setAttributeByKey(LINEBREAKSTYLE, propertyValue);
        } else {
            selectionTop.removeAttributeByKey(LINEBREAKSTYLE);
        }

        // validateProperties does not check linebreakmultchar, so any text other than INHERITED is
        // stored as typed, in its original case.
        if (!linebreakmultcharField.getText().equals(INHERITED)) {
            selectionTop.setAttributeByKey(LINEBREAKMULTCHAR, linebreakmultcharField.getText());
        } else {
            selectionTop.removeAttributeByKey(LINEBREAKMULTCHAR);
        }

        propertyValue = (String) indentalignChoice.getSelectedItem();
        if (!propertyValue.equals("auto")) {
            selectionTop.setAttributeByKey(INDENTALIGN, propertyValue);
        } else {
            selectionTop.removeAttributeByKey(INDENTALIGN);
        }

        if (!indentshiftField.getText().equals(INHERITED)) {
            selectionTop.setAttributeByKey(INDENTSHIFT, indentshiftField.getText());
        } else {
            selectionTop.removeAttributeByKey(INDENTSHIFT);
        }

        // indenttarget has no INHERITED placeholder and no validation. Any non-empty text is
        // stored, and empty text removes the attribute.
        if (indenttargetField.getText().length() > 0) {
            selectionTop.setAttributeByKey(INDENTTARGET, indenttargetField.getText());
        } else {
            selectionTop.removeAttributeByKey(INDENTTARGET);
        }

        propertyValue = (String) indentalignfirstChoice.getSelectedItem();
        if (!propertyValue.equals("auto")) {
            selectionTop.setAttributeByKey(INDENTALIGNFIRST, propertyValue);
        } else {
            selectionTop.removeAttributeByKey(INDENTALIGNFIRST);
        }

        if (!indentshiftfirstField.getText().equals(INHERITED)) {
            selectionTop.setAttributeByKey(INDENTSHIFTFIRST, indentshiftfirstField.getText());
        } else {
            selectionTop.removeAttributeByKey(INDENTSHIFTFIRST);
        }

        propertyValue = (String) indentalignlastChoice.getSelectedItem();
        if (!propertyValue.equals("auto")) {
            selectionTop.setAttributeByKey(INDENTALIGNLAST, propertyValue);
        } else {
            selectionTop.removeAttributeByKey(INDENTALIGNLAST);
        }

        if (!indentshiftlastField.getText().equals(INHERITED)) {
            selectionTop.setAttributeByKey(INDENTSHIFTLAST, indentshiftlastField.getText());
        } else {
            selectionTop.removeAttributeByKey(INDENTSHIFTLAST);
        }

        // Clearing the selection and repainting shows the changed attributes; Apply stays disabled
        // until something enables it again.
        editorPanel.clearSelection();
        editorPanel.repaintEquation();
        applyButton.setEnabled(false);
    }

/*****************************************************************************
* Update the dialog's properties to match the current selection attributes.
*
* @param selectionAttribs Object containing the selection's attributes.
*****************************************************************************/

    public void updateProperties(SelectionAttributes selectionAttribs) {
        editorPanel.highlightAncestry();
        // sAttribs must be set before getSelectionTop runs, because that method reads it; apply
        // later writes to the same box.
        sAttribs = selectionAttribs;

        String propertyValue;
        Box selectionTop = getSelectionTop();

        // linebreak is offered only for MO and MSpace boxes. For any other box the choice is shown
        // as "auto" and disabled.
        if ((selectionTop instanceof MO) || (selectionTop instanceof MSpace)) {
            linebreakLabel.setEnabled(true);
            linebreakChoice.setEnabled(true);
            propertyValue = selectionTop.getExplicitAttribute(LINEBREAK);
            if ((propertyValue != null) &&
                (propertyValue.length() != 0)) {

                // These combo boxes are not editable, so a stored value missing from the option
                // list leaves the current selection unchanged and the previous entry stays shown.
                // The same holds for the other combo boxes below.
                linebreakChoice.setSelectedItem(propertyValue);
            } else {
                linebreakChoice.setSelectedItem("auto");
            }
        } else {
            linebreakLabel.setEnabled(false);
            linebreakChoice.setSelectedItem("auto");
            linebreakChoice.setEnabled(false);
        }

        // null and empty values are treated alike; both show the default.
        propertyValue = selectionTop.getExplicitAttribute(LINELEADING);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            lineleadingField.setText(propertyValue);
        } else {
            lineleadingField.setText(INHERITED);
        }

        propertyValue = selectionTop.getExplicitAttribute(LINEBREAKSTYLE);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            linebreakstyleChoice.setSelectedItem(propertyValue);
        } else {
            linebreakstyleChoice.setSelectedItem(AUTOMATIC);
        }

        propertyValue = selectionTop.getExplicitAttribute(LINEBREAKMULTCHAR);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            linebreakmultcharField.setText(propertyValue);
        } else {
            linebreakmultcharField.setText(INHERITED);
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTALIGN);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indentalignChoice.setSelectedItem(propertyValue);
        } else {
            indentalignChoice.setSelectedItem("auto");
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTSHIFT);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indentshiftField.setText(propertyValue);
        } else {
            indentshiftField.setText(INHERITED);
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTTARGET);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indenttargetField.setText(propertyValue);
        } else {
            // Unlike the other fields, an absent indenttarget shows as empty text, which matches
            // the length test apply uses for it.
            indenttargetField.setText("");
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTALIGNFIRST);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indentalignfirstChoice.setSelectedItem(propertyValue);
        } else {
            indentalignfirstChoice.setSelectedItem("auto");
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTSHIFTFIRST);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indentshiftfirstField.setText(propertyValue);
        } else {
            indentshiftfirstField.setText(INHERITED);
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTALIGNLAST);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indentalignlastChoice.setSelectedItem(propertyValue);
        } else {
            indentalignlastChoice.setSelectedItem("auto");
        }

        propertyValue = selectionTop.getExplicitAttribute(INDENTSHIFTLAST);
        if ((propertyValue != null) &&
            (propertyValue.length() != 0)) {

            indentshiftlastField.setText(propertyValue);
        } else {
            indentshiftlastField.setText(INHERITED);
        }
        // Disabled last, after every control has been filled, so the dialog starts with nothing
        // pending to apply.
        applyButton.setEnabled(false);
    }

/*****************************************************************************
* Validate the properties, providing user feedback if necessary.
*
* @return True if properties are valid, false otherwise.
*****************************************************************************/

    protected boolean validateProperties() {

        // Allow a named space (e.g. "thickmuspace") or a number with a unit

        String value = lineleadingField.getText().toLowerCase();
        // The value is lowercased and run through fixNumbersWithUnitList, and the result replaces
        // the field text. The user therefore sees, and apply stores, exactly the string that was
        // checked. For example, a typed "2EM" becomes "2em" before fixNumbersWithUnitList sees it.
        value = BoxUtilities.fixNumbersWithUnitList(value, LINELEADING);
        lineleadingField.setText(value);
        // INHERITED passes unchanged; any other value must be a named space or a number with a
        // unit.
        if (!value.equals(INHERITED) &&
            !BoxUtilities.isNamedSpace(value) &&
            !BoxUtilities.isNumberWithUnit(value)) {

            lineleadingField.selectAll();
            // On failure the field's text is selected and the field is recorded in invalidInput.
            // An alert names the attribute, and validation stops with later fields unchecked.
            invalidInput = lineleadingField;
            showAlertMessage("lineleading");
            return false;
        }

        // Allow a named space (e.g. "thickmuspace") or a number with a unit

        value = indentshiftField.getText().toLowerCase();
        value = BoxUtilities.fixNumbersWithUnitList(value, INDENTSHIFT);
        indentshiftField.setText(value);
        if (!value.equals(INHERITED) &&
            !BoxUtilities.isNamedSpace(value) &&
            !BoxUtilities.isNumberWithUnit(value)) {

            indentshiftField.selectAll();
            invalidInput = indentshiftField;
            showAlertMessage("indentshift");
            return false;
        }

        // Allow a named space (e.g. "thickmuspace") or a number with an optional unit

        value = indentshiftfirstField.getText().toLowerCase();
        value = BoxUtilities.fixNumbersWithUnitList(value, INDENTSHIFTFIRST);
        indentshiftfirstField.setText(value);
        // Unlike lineleading and indentshift, the first-line and last-line shifts also accept a
        // number without a unit.
        if (!value.equals(INHERITED) &&
            !BoxUtilities.isNamedSpace(value) &&
            !BoxUtilities.isNumberWithOptionalUnit(value)) {

            indentshiftfirstField.selectAll();
            invalidInput = indentshiftfirstField;
            showAlertMessage("indentshiftfirst");
            return false;
        }

        // Allow a named space (e.g. "thickmuspace") or a number with an optional unit

        value = indentshiftlastField.getText().toLowerCase();
        value = BoxUtilities.fixNumbersWithUnitList(value, INDENTSHIFTLAST);
        indentshiftlastField.setText(value);
        if (!value.equals(INHERITED) &&
            !BoxUtilities.isNamedSpace(value) &&
            !BoxUtilities.isNumberWithOptionalUnit(value)) {

            indentshiftlastField.selectAll();
            invalidInput = indentshiftlastField;
            showAlertMessage("indentshiftlast");
            return false;
        }
        // linebreakmultchar and indenttarget are never checked here.
        return true;
    }

/*****************************************************************************
* Get the top of the selection.
*
* @return  The top of the selection.
*****************************************************************************/

    private Box getSelectionTop() {
        Box selectionTop = sAttribs.top;

        // When isWholeSelected is true, the parent of sAttribs.top is used instead, so both
        // updateProperties and apply read and write that parent.
        if (sAttribs.isWholeSelected()) {
            selectionTop = selectionTop.getParent();
        }
        return selectionTop;
    }
}
