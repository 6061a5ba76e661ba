/*
 * Simple layout and paint engine for a box tree. Construction measures with an offscreen image's
 * font metrics and points every box's my_view at this object. layout places each box at an
 * absolute left and top with zeroed offsets, stores the unbroken bounds and then hands the root's
 * first child to LineBreakManager. Painting and getPaintedBounds share one recursive walk that
 * adds offsets down the tree, skips phantom content and unions token rectangles, drawing only when
 * a Graphics is given.
 */
package welmefen.app;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import welmefen.schema.Box;
import welmefen.schema.LineBreakManager;
import welmefen.schema.MO;
import welmefen.schema.MPhantom;
import welmefen.schema.MSpace;
import welmefen.schema.MTable;

/**
 * A plain stand-in for the renderer: just enough layout and painting for the editor and the line
 * breaking to run. Each token is measured with one font of the point size (an operator gets a
 * little space on each side), a row's children go left to right on one baseline, a table's
 * children top to bottom, and an mspace has no width. Every layout breaks the root's mstyle at the
 * given line width.
 */
public class Equation
{
	public Box root;
	public Vector<Integer> breaks = new Vector<Integer>();   // right edge of each broken line
	public Vector<Integer> indents = new Vector<Integer>();  // indent of each broken line
	private int pointSize;
	private Font font;
	private FontMetrics metrics;
	private Rectangle trueBoundingBox = new Rectangle();

	public Equation(Box root, int pointSize)
	{
		this.root = root;
		this.pointSize = pointSize;
		font = new Font(Font.SERIF, Font.PLAIN, pointSize);
		// An offscreen image gives font metrics before any component is shown.
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
		setView(root);
	}

	private void setView(Box b)
	{
		b.my_view = this;
		for (int ii = 0; ii < b.getNumChildren(); ii++)
			setView(b.getChild(ii));
	}

	public int getPointSize() { return pointSize; }

	public Rectangle getTrueBoundingBox() { return trueBoundingBox; }

	public void setTrueBoundingBox(Rectangle bounds) { trueBoundingBox = bounds; }

	/** Lays the equation out on one line, then breaks it into lines of at most lineWidth. */
	public void layout(int lineWidth)
	{
		breaks.removeAllElements();
		indents.removeAllElements();
		place(root, 0, 0);
		setTrueBoundingBox(new Rectangle(0, 0, root.getWidth(), root.getHeight()));
		// The root must have a child, or getChild(0) throws; MathMLReader always gives it one
		// mstyle.
		LineBreakManager.handleLineBreak(root.getChild(0), lineWidth, pointSize);
	}

	private void place(Box b, int x, int y)
	{
		b.left = x;
		b.top = y;
		// Offsets are zeroed here, so shifts from an earlier break never carry into the new one.
		b.setHOffset(0);
		b.setVOffset(0);
		b.width = b.height = 0;
		if ( b.getNumChildren() == 0 )
		{
			// A leaf is one font height tall. An mspace keeps zero width, and an mo gets the
			// operator space on both sides: at point size 24 that space is 4, so its width is the
			// text width plus 8.
			b.height = metrics.getHeight();
			if ( !(b instanceof MSpace) )
				b.width = metrics.stringWidth(b.udata) + (b instanceof MO ? 2 * getOperatorSpace() : 0);
		}
		for (int ii = 0; ii < b.getNumChildren(); ii++)
		{
			Box child = b.getChild(ii);
			if ( b instanceof MTable )
			{
				// Table rows stack downward: each child starts below the height gathered so far,
				// and the table is as wide as its widest row.
				place(child, x, y + b.height);
				b.width = Math.max(b.width, child.width);
				b.height += child.height;
			}
			else
			{
				// Everything else runs left to right on the same top and is as tall as its tallest
				// child.
				place(child, x + b.width, y);
				b.width += child.width;
				b.height = Math.max(b.height, child.height);
			}
		}
	}

	private int getOperatorSpace() { return pointSize / 6; }

	public void paint(Graphics g)
	{
		g.setFont(font);
		paint(g, root, 0, 0, null);
	}

	/** The bounds of what is painted of b, offsets included, or null when nothing of it is painted. */
	public Rectangle getPaintedBounds(Box b)
	{
		int dx = 0, dy = 0;
		// Only the ancestors' offsets are summed here; paint adds b's own, so it is not counted
		// twice.
		for (Box p = b.getParent(); p != null; p = p.getParent())
		{
			if ( p instanceof MPhantom && ((MPhantom) p).isPhantomMode() )
				return null;
			dx += p.hOffset;
			dy += p.vOffset;
		}
		return paint(null, b, dx, dy, null);
	}

	/** Draws the tokens of b when g is given, and returns their bounds joined to bounds. */
	private Rectangle paint(Graphics g, Box b, int dx, int dy, Rectangle bounds)
	{
		dx += b.hOffset;
		dy += b.vOffset;
		// A phantom contributes nothing: bounds pass through unchanged, so a parent that holds
		// only phantoms yields null.
		if ( b instanceof MPhantom && ((MPhantom) b).isPhantomMode() )
			return bounds;
		if ( b.getNumChildren() == 0 )
		{
			Rectangle token = new Rectangle(b.left + dx, b.top + dy, b.width, b.height);
			if ( g != null )
				g.drawString(b.udata, token.x + (b instanceof MO ? getOperatorSpace() : 0), token.y + metrics.getAscent());
			return bounds == null ? token : bounds.union(token);
		}
		for (int ii = 0; ii < b.getNumChildren(); ii++)
			bounds = paint(g, b.getChild(ii), dx, dy, bounds);
		return bounds;
	}
}
