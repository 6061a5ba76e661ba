/*
 * Tree node holding layout geometry, token text and attributes. add links a child to its parent;
 * layout writes left, top, width and height, and updateLineBreakInfo and the offset setters change
 * them afterwards. Attribute lookup goes from the box's own table to enclosing mstyles to the
 * AttributeConstants defaults, so a value set on math's mstyle reaches every box inside.
 */
package welmefen.schema;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import welmefen.app.Equation;
import welmefen.constants.AttributeConstants;

/**
 * One element of the equation, and the class of every element that has no class of its own.
 * left and top are the layout's absolute position in the equation; the offsets are the shift that
 * painting adds to this box and all inside it.
 */
public class Box implements AttributeConstants
{
	/**
	 * Set by the Equation constructor for every box in its tree at that time.
	 */
	public Equation my_view;
	public String udata = "";   // a token's text
	public int left, top, width, height;
	public int hOffset, vOffset;

	private Box parent;
	private Vector<Box> children = new Vector<Box>();
	private Hashtable<Short, String> attributes = new Hashtable<Short, String>();

	public void add(Box child)
	{
		child.parent = this;
		children.add(child);
	}

	public Box getParent() { return parent; }

	public int getNumChildren() { return children.size(); }

	public Box getChild(int index) { return children.elementAt(index); }

	public Box getPreviousSibling(boolean skipSpaces) { return getSibling(-1, skipSpaces); }

	public Box getNextSibling(boolean skipSpaces) { return getSibling(1, skipSpaces); }

	/**
	 * Walks away from this box one step at a time; with skipSpaces, mspace siblings are passed
	 * over. Returns null at either end of the row or when there is no parent.
	 */
	private Box getSibling(int step, boolean skipSpaces)
	{
		if ( parent == null )
			return null;
		for (int ii = parent.children.indexOf(this) + step; ii >= 0 && ii < parent.children.size(); ii += step)
		{
			Box sibling = parent.children.elementAt(ii);
			if ( !(skipSpaces && sibling instanceof MSpace) )
				return sibling;
		}
		return null;
	}

	/**
	 * A box with no parent counts as both first and last child.
	 */
	public boolean isFirstChild() { return parent == null || parent.children.firstElement() == this; }

	public boolean isLastChild() { return parent == null || parent.children.lastElement() == this; }

	public String getUData() { return udata; }

	public int getLeft() { return left; }

	public int getHPos() { return left; }

	public int getTop() { return top; }

	public int getVPos() { return top; }

	public int getRight() { return left + width; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public void setHOffset(int offset) { hOffset = offset; }

	public void setVOffset(int offset) { vOffset = offset; }

	/** Takes the bounds that absolute line breaking gives this box. */
	public void updateLineBreakInfo(Rectangle bounds)
	{
		// Replaces the layout's absolute bounds; the next layout call places the box again.
		left = bounds.x;
		top = bounds.y;
		width = bounds.width;
		height = bounds.height;
	}

	public String getExplicitAttribute(short key) { return attributes.get(key); }

	/** The value set on this box, else on the nearest enclosing mstyle that sets it, else the default. */
	public String getAttributeByKey(short key)
	{
		String value = getExplicitAttribute(key);
		// Only MStyle ancestors are consulted; a value on a plain row in between is ignored.
		for (Box b = parent; value == null && b != null; b = b.parent)
			if ( b instanceof MStyle )
				value = b.getExplicitAttribute(key);
		for (int ii = 0; value == null && ii < ATTRIBUTE_KEYS.length; ii++)
			if ( ATTRIBUTE_KEYS[ii] == key )
				value = ATTRIBUTE_DEFAULTS[ii];
		// Example: linebreak unset anywhere gives "auto"; a key outside the table that is unset
		// gives "".
		return value == null ? "" : value;
	}

	public void setAttributeByKey(short key, String value) { attributes.put(key, value); }

	public void removeAttributeByKey(short key) { attributes.remove(key); }

	/**
	 * Checks only this box's own table; an unknown name looks up key -1.
	 */
	public boolean hasAttribute(String name) { return getExplicitAttribute(getAttributeKey(name)) != null; }

	public String getAttribute(String name) { return getAttributeByKey(getAttributeKey(name)); }

	/** The key of an attribute name, or -1 for a name that has none. */
	public static short getAttributeKey(String name)
	{
		for (int ii = 0; ii < ATTRIBUTE_NAMES.length; ii++)
			if ( ATTRIBUTE_NAMES[ii].equals(name) )
				return ATTRIBUTE_KEYS[ii];
		return -1;
	}
}
