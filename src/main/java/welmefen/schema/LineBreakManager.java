/*
 * Splits a wide MathML-style box (an MTd or MStyle) into lines that fit a pixel width.
 * handleLineBreak first clears the static state. It then flattens the box tree into a list of leaf
 * nodes with nesting depths, marking likely function calls and tagging line-break operators for
 * alignment. Next it walks the list greedily, letting each line end at the node with the lowest
 * penalty, where penalty mixes nesting depth, how full the line is and the node's linebreak
 * attributes. Indents come from depth, alignment attributes or the position of an ID target on an
 * earlier line, and finally each line's nodes are shifted by absolute positions or by offsets. All
 * of this state is static and shared between the steps, so one request must finish before another
 * starts.
 */
package welmefen.schema;

import java.awt.Rectangle;
import java.util.Stack;
import java.util.Vector;

import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.constants.AttributeConstants;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorProperty;
import welmefen.parser.mathml.PrimaryRuleSet;
import welmefen.util.BoxUtilities;

      // This class manages the line breaking process.
public class LineBreakManager implements AttributeConstants
{
	/**
	 * Only a starting value: every handleLineBreak call overwrites it with the fraction of the
	 * line width a line aims to fill before the search for a break stops.
	 */
	private static double fillLineRatio = 0.90;     /* Legal line fill ratio */
	/**
	 * Share of each penalty taken by line fill; the remaining share (one minus this) comes from
	 * nesting depth.
	 */
	private static double fillLineWeighting = 0.20; /* Weight for line fill heuristic */
	private static final float MAX_INDENT = 0.50f;   /* Maximum allowed indent percentage */
	private static final float MAX_INDENT_ID = 0.40f;   /* Maximum allowed indent percentage for id alignment */
	/**
	 * Sentinel for "no break chosen yet", and also the penalty of a node where breaking is
	 * forbidden; the search compares against it with == and !=.
	 */
	private static final double UNSET_PENALTY = 1E30;
	private static final String DEFAULT_LINEBREAKOP_ID = "%%dsi-linebreakop";
	/**
	 * Target ID that later line-break operators align to; reset to the default per request and
	 * replaced by the first line-break operator's own ID when it has one.
	 */
	private static String mDSILineBreakId = LineBreakManager.DEFAULT_LINEBREAKOP_ID;

	private static final int NUM_DEPTH_PRECOMPUTED_VALS = 16;
	/**
	 * Penalties for depths 0 to 15, rising with depth so breaks favour shallow operators; larger
	 * depths use the formula in getDepthPenalty.
	 */
	private static final double DEPTH_PENALTY[] =
	{ 0.050000, 0.0909091, 0.173554, 0.248685, 0.316987, 0.379079, 0.435526, 0.486842,
		0.533493, 0.575902, 0.614457, 0.649506, 0.681369, 0.710336, 0.736669,
		0.760608 };

	/**
	 * Set once handleAutoBreaksOnOps finds a line-break operator; getIndentToID then uses twice
	 * the indent amount in one of its cases.
	 */
	private static boolean hasLineBreakOp = false;
	/**
	 * True when the box's parent is neither the root nor an MTable; center and right alignment
	 * then give indent 0, because the line width does not describe such a nested box.
	 */
	private static boolean ignoreWidthForIndent;

	/**
	 * mNodes and mDepths are parallel: entry k of mDepths is the depth of leaf k, and leaves are
	 * kept in left-to-right order.
	 */
	private static Vector<Box> mNodes = new Vector<Box>();  // list of boxes with line breaking attributes
	private static Vector<Integer> mDepths = new Vector<Integer>();   // corresponding nesting depths
	private static Vector<Box> mRowNodes = new Vector<Box>();  // list of MRows and MTDs

	/**
	 * Each entry is the mNodes index of the last node on a line; mIndents holds that line's indent
	 * in pixels, so once breaking succeeds both lists have one entry per line.
	 */
	private static Vector<Integer> mLineBreaks = new Vector<Integer>(); // indices of computed line breaks
	private static Vector<Integer> mIndents = new Vector<Integer>();    // indices of indents for each line

   /** The primary public interface for handling a linebreak request
     * 
     * @param b the mtd or mstyle box to break
     * @param lineWidth the maximum width in pixels
     * @param defaultIndentAmount  the default amount to allow for indent spacing (in pixels)
     * 
     * @return true if operation succeeded
     */          
    public static boolean handleLineBreak(Box b, int lineWidth, int defaultIndentAmount) {
		// Delegates with offset-based placement rather than absolute positions.
		return handleLineBreak(b, lineWidth, defaultIndentAmount, false);
	}

   /** The primary public interface for handling a linebreak request
     * 
    * @param b the mtd or mstyle box to break
    * @param lineWidth the maximum width in pixels
    * @param defaultIndentAmount  the default amount to allow for indent spacing (in pixels)
    * @param useAbsolutePositions set true if absolute position offsets
    * 
    * @return true if operation succeeded
    */          
   public static boolean handleLineBreak(Box b, int lineWidth, int defaultIndentAmount, boolean useAbsolutePositions)
   {
      // We can only break lines on mtd or mstyle boxes:
      if ( !(b instanceof MTd) && !(b instanceof MStyle) )
      {
         return false; // these are really errors - should throw exceptions!
      }

      // clear all private instance variables from prior computations:
      clearAllStates();

	  // Determine packing ratio:
	  Equation view = b.my_view;
	  if ( view instanceof EEquation ) {
		fillLineRatio = 1.00;   // always full pack for EEquation views
	  }
	  else {
		  // Width over point size approximates characters per line; clamped to 40..100, it maps
		  // the fill ratio linearly from 1.00 down to 0.85. Example: width 600 at point size 12
		  // gives 50, so the ratio is 1.10 - 0.125 = 0.975.
		  double scaleFactor = lineWidth / view.getPointSize();  // adjust fill to rough lines of that length
		  scaleFactor = Math.min(100.0, Math.max(40.0, scaleFactor));
		  fillLineRatio = 1.10 - (0.0025 * scaleFactor);
	  }

	  // Check for different line fill weighting scheme:
	  try {
		// A missing or non-numeric attribute throws, and the weighting then keeps its current
		// value.
		fillLineWeighting = Double.parseDouble(b.getAttributeByKey(DSI_LINEFILLWEIGHTING)); }
		catch ( Exception ex ) {}


	  if ( b.getParent() == view.root || b.getParent() instanceof MTable )
		ignoreWidthForIndent = false;  // MTd or single line eeq
	  else
		ignoreWidthForIndent = true;   // nested in mstyle

      // first, gather the nodes that have line breaking attributes:
      gatherLineBreakNodes( b, 0 );

      // Operator alignment is only set up when the box does not already fit the width.
      if ( b.getWidth() >= lineWidth )
         handleAutoBreaksOnOps(); 

      computeLineBreaks( b, lineWidth, defaultIndentAmount); // compute lineBreaks and createIndents
      // The list also stays empty when the whole content fits on one line without a forced break;
      // the caller then gets false and no position changes.
      if ( mLineBreaks.size() == 0 ) return false; // Line break failed!
	  if ( useAbsolutePositions==true )
		adjustPositions(b); // set absolute left/top positions
	  else  
		adjustOffsets(b);
      return true;
   }


   /** Scan the box hierarchy and grab the nodes that have
     * line breaking attributes.
     * 
     * assumes the nodes are passed in from parent to child,
     *  and parent before sibling, left to right 
     */          
   private static void gatherLineBreakNodes(Box b, int depth)
   {
      assert( mNodes.size() == mDepths.size() );

      // An MRow with more than one child adds a nesting level for all of its leaves, while a
      // single-child MRow adds none.
      if ( b instanceof MTd || b instanceof MRow)
      {
         // Add this row box to the list of row elements:
         mRowNodes.add(b);
											  // these boxes may provide nesting depth:
         if ( b instanceof MRow && b.getNumChildren() > 1 )
            depth++;
      }

	  // When the operator mix warrants it (see shouldInferDepth), depth follows operator
	  // precedence and fences. The stack starts at precedence 0 and depth drops by one, so the
	  // first operator's push brings it back.
	  boolean inferDepth = shouldInferDepth( b );
	  Stack<Integer> fences = new Stack<Integer>();
	  Stack<Integer> precedence = new Stack<Integer>();
	  if ( inferDepth )
	  {
		precedence.push( 0 );
		depth--;
	  }

      // Example for a + b * c at incoming depth d: a is recorded at d-1. If '+' is binary,
      // precedence 3 raises depth to d and relabels a to d, and b sits at d. If '*' is binary,
      // precedence 4 raises depth to d+1 and relabels b, and '*' and c get d+1. A later '+' pops
      // back to d, so the product costs more to break than the sum.
      for (int ii = 0 ; ii < b.getNumChildren() ; ii++)
      {
         Box child = b.getChild(ii);

         // Rows and styles are flattened into the same leaf list rather than recorded themselves.
         if ( child instanceof MRow || child instanceof MStyle )
         {
            // recur: (start at current depth - we've already incremented)
            gatherLineBreakNodes( child, depth ); 
         }
         else if ( child instanceof MPhantom && ((MPhantom) child).isPhantomMode() )
         {
			// An MPhantom whose isPhantomMode is true is descended into like a row, so its leaves
			// take part in breaking.
			gatherLineBreakNodes( child, depth ); 
         }
         else  // Not an mrow or mstyle:
         {   
			Box embellishedBase = BoxUtilities.getEmbellishedNodeBase( child );
											  // Use embellished base:
			if ( inferDepth && embellishedBase instanceof MO )
			{
				MO mo = (MO) embellishedBase;
				OperatorProperty prop = mo.getOperatorProperty();
				// A left fence opens a level tracked on fences. A right fence closes one only if a
				// left fence was seen in this row, so an unmatched right fence leaves depth alone.
				if ( prop.isLFence() ) // Ignore explicit fences:
				{
					fences.push( 1 );
					depth++;
				}
				else if ( prop.isRFence() )
				{
					if ( fences.size() > 0 )
					{
						depth--;
						fences.pop();
					}
				}
				else
				{
					// Lower precedence pops levels until it meets an equal or lower entry; an
					// emptied stack makes oldPrecedence equal newPrecedence, which ends the loop
					// without a push.
					int newPrecedence = getOperatorPrecedence( mo );
					int oldPrecedence = precedence.peek();
					// Lesser precedence turns off old levels:
					while ( newPrecedence < oldPrecedence )
					{
						depth--;
						precedence.pop();
						oldPrecedence = ( precedence.size() == 0 ) ? newPrecedence : precedence.peek();
					}
											  // Greater precedence needs new level:
					if ( newPrecedence > oldPrecedence ) 
					{
						depth++;
						precedence.push( newPrecedence );
						// Give the preceding non-operator node the new depth:
						String udata = embellishedBase.getUData();
						Box lastChild = ( mNodes.size() > 0 ) ? mNodes.elementAt( mNodes.size()-1 ) : null;
						// Only relational or binary operators relabel the previous leaf, and only
						// when that leaf is not itself an operator, so the left operand joins its
						// operator's level.
						if ((OperatorDictionary.isRelationalOp( udata )
						  || mo.isBinary())
						  && !( BoxUtilities.getEmbellishedNodeBase(lastChild) instanceof MO )
						  && mDepths.size() > 0 )
							mDepths.setElementAt( depth, mDepths.size()-1 );
					}
				}
			}

            // Record into the nodes list as a leaf node:
            mNodes.add( child );
			mDepths.add( Integer.valueOf( depth ) );
         }

		// Add in function call info:
		if ( shouldInferFunctionCallBefore( child ) )
			markAsFunctionCall( child, false );
		else if ( shouldInferFunctionCallAfter( child ) )
			markAsFunctionCall( child, true );
      }
   }

   /**
    * True for an MO "(" that follows a multi-letter MI, looked for before the parent when "(" is
    * first in its row. Failing that, it is true when the next operator sibling is ")". Example:
    * "sin(" is true, "x(y)" is true through the ")" and "x(y+z)" with flat siblings is false,
    * since "+" is the first operator found.
    */
   private static boolean shouldInferFunctionCallBefore( Box pnode )
   {
      if ( pnode instanceof MO && pnode.getUData().equals( "(" ) )
      {
         Box prevNode = pnode.getPreviousSibling( false );
         if ( prevNode == null )
         {
            if ( pnode.getParent() == null )
               return false;
            prevNode = pnode.getParent().getPreviousSibling( false );
            if ( prevNode == null )
               return false;
         }
         
         Box prevBase = BoxUtilities.getEmbellishedNodeBase(prevNode);
         if ( prevBase instanceof MI && prevBase.getUData().length() > 1 )
            return true;
         Box nextNode = pnode.getNextSibling( false );
         while ( nextNode != null )
         {
            if ( nextNode instanceof MO )
            {
               if ( nextNode.getUData().equals( ")" ) )
                  return true;
               return false;
            }
            nextNode = nextNode.getNextSibling( false );
         }
      }
      return false;
   }

   /**
    * True for a multi-letter MI followed, after skipping one MSpace, by a row that starts with "("
    * and ends with ")", or by an MI or MN, as in "sin x".
    */
   private static boolean shouldInferFunctionCallAfter( Box fnode )
   {
      Box fbase = BoxUtilities.getEmbellishedNodeBase(fnode);
      Box pnode = fnode.getNextSibling( false );
      if ( pnode instanceof MSpace )
         pnode = pnode.getNextSibling( false );
      if ( pnode == null )
         return false;

      if ( fbase instanceof MI && fbase.getUData().length() > 1 )
      {
         if ( pnode instanceof MRow && pnode.getNumChildren() > 1 )
         {
            Box first = pnode.getChild(0);
            Box last = pnode.getChild(pnode.getNumChildren() - 1);
            if ( first instanceof MO && first.getUData().equals( "(" ) &&
                 last instanceof MO && last.getUData().equals( ")" ) )
               return true;
         }
         
         Box pbase = BoxUtilities.getEmbellishedNodeBase(pnode);
         if ( pbase instanceof MI || pbase instanceof MN )
            return true;
      }
      return false;
   }

   /**
    * afterCall says whether node is the function name or its "("; for a "(" first in its row the
    * name is taken from before the parent, and only if its base is an MI.
    */
   private static void markAsFunctionCall( Box node, boolean afterCall )
   {
      Box fnode = afterCall ? node : node.getPreviousSibling( false );
      Box pnode = afterCall ? node.getNextSibling( false ) : node;
      if ( fnode == null && node.getParent() != null )
      {
         Box before = node.getParent().getPreviousSibling( false );
         if ( before != null && BoxUtilities.getEmbellishedNodeBase(before) instanceof MI )
            fnode = before;
      }
      if ( fnode == null )
         return;

      if ( pnode == null )
         return;

      Box pspace = null;
      if ( pnode instanceof MSpace )
      {
         pspace = pnode;
         pnode = pnode.getNextSibling( false );
      }
      if ( pnode instanceof MRow )
         pnode = pnode.getChild(0);
      if ( pnode == null )
         return;

      // The name and the argument's first node become badbreak and a separating space becomes
      // nobreak, so splitting a call is costly; for an MRow argument its first child is marked.
      BoxUtilities.getEmbellishedNodeBase(fnode).setAttributeByKey(LINEBREAK, "badbreak");
      if ( pspace != null )
         pspace.setAttributeByKey(LINEBREAK, "nobreak");
      pnode.setAttributeByKey(LINEBREAK, "badbreak");
   }

   /**
    * Ranks an operator: fences 0, punctuation 1, relational 2, plus and minus 3, other binary 4,
    * the listed single characters 5, anything else 8. Higher ranks nest deeper in
    * gatherLineBreakNodes.
    */
   private static int getOperatorPrecedence( MO mo )
   {
      String udata = mo.getUData();
      if ( mo.getOperatorProperty().isLFence() || mo.getOperatorProperty().isRFence() )
         return 0;
      else if ( OperatorDictionary.isPunctuationOp( udata ) )
         return 1;
      else if ( OperatorDictionary.isRelationalOp( udata ) )
         return 2;
      else if ( udata.equals( "+" ) || udata.equals( "-" ) || udata.equals( "\u2212" ))
         return 3;
      else if ( mo.isBinary() )
         return 4;
      else if ( udata.length() == 1 )
      {
		char c = udata.charAt( 0 );
		if ( c == '\u2146' || c == '\u2145' || c == '\u2202' || c == '\u2211' || c == '\u220F' || c == '\u2062' )
			return 5;
	  }
      return 8;
   }

   /**
    * Decides whether a row of more than two children mixes operators enough to infer depth. a+b+c
    * stays flat. a+b*c gives true, and so does an inner fenced group whose fences balance. a+b-c,
    * a leading or trailing binary operator, or unbalanced inner fences give false. A later
    * operator can overwrite the flag, so the last deciding one wins.
    */
   private static boolean shouldInferDepth( Box b )
   {
      if ( b instanceof MRow && b.getNumChildren() > 2 )
      {
         Box pnode = b.getChild(0);
	 boolean inferDepth = false;
         int nestedLeft = 0;
         int nestedRight = 0;
		 char firstPlusMinus = '\0';
		 while ( pnode != null )
		 {
			Box pbase = BoxUtilities.getEmbellishedNodeBase(pnode);
			if ( pbase instanceof MO && pbase.getUData().length() == 1 )
			{
				OperatorProperty prop = ((MO)pbase).getOperatorProperty();
				char c = pbase.getUData().charAt( 0 );
				if ( c == '+' || c == '-' || c == '\u2212')
					if ( firstPlusMinus == '\0' ) firstPlusMinus = c;
				if ( prop.isLFence() && !pnode.isFirstChild() )
					nestedLeft++;
				else if ( prop.isRFence() && !pnode.isLastChild() )
				{
					// A right fence sets the flag only when it closes the last of the inner left
					// fences opened so far.
					if ( nestedLeft > 0 && nestedLeft == ++nestedRight )
						inferDepth = true;
				}
				else if ( firstPlusMinus != c )
				{
				   if ( firstPlusMinus == '+' && c == '-' )
						inferDepth = false; // +-...
				   else if ( firstPlusMinus == '+' && c == '\u2212' )
						inferDepth = false; // +-...
				   else if ( firstPlusMinus == '-' && c == '+' )
						inferDepth = false; // -+...
				   else if ( firstPlusMinus == '\u2212' && c == '+' )
						inferDepth = false; // -+...
				   else if ( prop.binaryop && pnode.isFirstChild() )
						inferDepth = false; // +...
				   else if ( prop.binaryop && pnode.isLastChild() )
						inferDepth = false; // ...+
				   else 
						inferDepth = true;
				}
			}
			pnode = pnode.getNextSibling( false );
		 }
		 if ( nestedLeft != nestedRight )
			inferDepth = false;
		 return inferDepth;
      }
      return false;
   }

   /** Gives the first line break operator an id and lets the
     * following line break operators align to that id.
     */          
   private static void handleAutoBreaksOnOps()
   {
      boolean first = true;
      for (int ii = 0 ; ii < mNodes.size() ; ii++)
      {
         Box pNode = mNodes.elementAt(ii);
         Box base = BoxUtilities.getEmbellishedNodeBase(pNode);
         // Only operators whose dictionary property marks them as line-break operators take part.
         if ( base instanceof MO && ((MO)base).getOperatorProperty().isLineBreakOp())
         {
			if ( first )
			{
				first = false;
				String localID = base.getAttributeByKey(ID);
				// Either branch gives the first operator an ID equal to mDSILineBreakId, so later
				// operators always have a target to align to.
				if ( localID.length() > 0 ) mDSILineBreakId = localID;
			        else base.setAttributeByKey(ID, mDSILineBreakId);
				hasLineBreakOp = true;
			}
			else
			{
				// If any other linebreak operator has a dsi-linebreakop attribute, change it to newline:
				if ( base.getAttributeByKey(LINEBREAK).equals("dsi-linebreakop") )
					base.setAttributeByKey(LINEBREAK, "newline");

				// Only "auto" alignment is replaced; explicit alignments on later operators stay
				// as written.
				if ( base.getAttributeByKey(INDENTALIGN).equals("auto") )
				{
					base.setAttributeByKey(INDENTALIGN, "id");
					base.setAttributeByKey(INDENTTARGET, mDSILineBreakId);
				}
			}
         }
      }
   }
			
   /** Computes possible and best line breaks. */
   private static void computeLineBreaks(Box b, int lineWidth,
                                          int defaultIndentAmount)
   {
      assert( mNodes.size() == mDepths.size() );
      int startNode = 0;
      int endNode = mNodes.size();
      int lastNode = -1, breakNode = 0;
      int alignNode = 0, indent=0;
      String alignment, shiftString;

      // Each pass lays out one line. The previous line's break node supplies the alignment
      // attributes, the line starts after the previous line's last node, and the break search
      // starts after the previous break node.
      for ( int endBreakable = 0; endBreakable < endNode; endBreakable = breakNode + 1 )
      {
         alignNode = breakNode;
         startNode = lastNode+1;
         String offsets[] = getAlignmentAndOffset(b, alignNode, false);
         alignment = offsets[0];
         shiftString = offsets[1];
         // Computed before the line's end is known, with node 0 standing in as the last node;
         // center and right are recomputed below once the end is found.
         indent = getIndentation(b, lineWidth, defaultIndentAmount,
                                       startNode, 0, alignNode, alignment, shiftString);
	 mIndents.add( Integer.valueOf( indent ) );

		  // When the previous line ended before its break node, start
		  // the next search at that node:
		  if ( lastNode > 0 && lastNode < breakNode && mNodes.elementAt(breakNode).getWidth() > 0 )
			 endBreakable = lastNode + 1;

         int result[] = findBestLineBreakStartingAtIthNode(startNode,
											    endBreakable,
                                                indent, lineWidth);
         lastNode = result[0];
         breakNode = result[1];

		  if ( alignment.equals("center") || alignment.equals("right") )
		  {
			 indent = getIndentation( b, lineWidth, defaultIndentAmount,
										   startNode, lastNode, alignNode, alignment, shiftString );
			 mIndents.setElementAt( Integer.valueOf( indent ), mIndents.size()-1 );
		  }
         assert(lastNode <= endNode);
		  // If the first line already reaches the last node and that node is not a forced break,
		  // nothing needs breaking. The provisional indent is dropped and no break is recorded,
		  // which makes handleLineBreak return false.
		  if ( (mLineBreaks.size() == 0 && lastNode == endNode-1)
			   && !BoxUtilities.isForcedLinebreak( mNodes.elementAt(lastNode) ))
			mIndents.removeAllElements();
		  else
			mLineBreaks.add( Integer.valueOf( lastNode ) );
      } 

	  // make indentation consistent for the last line:
	  if ( mLineBreaks.size() > 1 )
	  {
         String offsets[] = getAlignmentAndOffset(b, alignNode, true);
         indent = getIndentation(b, lineWidth, defaultIndentAmount,
								 startNode, lastNode, alignNode, offsets[0], offsets[1]);
         mIndents.setElementAt( Integer.valueOf( indent ), mIndents.size()-1 );
	  }
      return;
   }

		/** Sets/adjusts the absolute left/top positions of the
		  * line broken boxes.
		  */

   private static void adjustPositions(Box b)
   {
      assert( mLineBreaks.size() == mIndents.size() );

      // Walks the lines in order; startNode tracks the first node of the current line, one past
      // the previous break.
      int breaks = mLineBreaks.size();
      int elem;
      // Lines step down by the box height plus 5 pixels, for example 0, 25, 50 for a height of 20.
      int lineHeight = b.getHeight();
	  Rectangle bbox = new Rectangle();
      int xoffsetSave = b.getLeft() ;
	  int yoffsetSave = b.getTop() ;
      int xoffset;
	  int yoffset = 0;
	  int line = 0, breakNode, indent, startNode = 0;
	  bbox.x = xoffsetSave;
	  bbox.y = yoffsetSave;

      while ( line < breaks )
      {
         breakNode = mLineBreaks.elementAt(line);
         indent = mIndents.elementAt(line);
         Box firstNode = mNodes.elementAt(startNode);
         Box lastNode = mNodes.elementAt(breakNode);
         // Width of this line plus its indent. bbox grows to the widest line, and its height is
         // set once the last line's yoffset is known.
         int right = lastNode.getLeft() +
				   lastNode.getWidth() - firstNode.getLeft() + indent;
		 if ( right > bbox.x + bbox.width ) bbox.width = (right - bbox.x) ;
		 if ( line == breaks-1 ) bbox.height = (yoffset + lineHeight - bbox.y) ;
         // Example: box left 10, indent 30 and first node at left 250 give xoffset -210, moving
         // that node to 40 and the rest of its line by the same amount.
         xoffset = xoffsetSave + indent - firstNode.getLeft(); // offset for the nodes of this line
         for (elem = startNode; elem <= breakNode; elem++)
         {
            // The left and top fields change directly, so the nodes end up at absolute positions.
            mNodes.elementAt(elem).left += xoffset ;
            mNodes.elementAt(elem).top += yoffset ;
         }
		 yoffset += lineHeight + 5;
         startNode = breakNode + 1;
		 line++;
      }
	  b.updateLineBreakInfo(bbox);
   }

   /**
    * Uses the same line walk as adjustPositions, but takes the root's height as line height,
    * records offsets per node and appends each line's right edge and indent to the view's lists.
    */
   private static void adjustOffsets(Box b)
   {
      assert( mLineBreaks.size() == mIndents.size() );

      int breaks = mLineBreaks.size();
      int elem;
	  Equation view = b.my_view;
      int lineHeight = view.root.getHeight();
	  Rectangle bbox = new Rectangle();
      int xoffsetSave = b.getHPos() ;
	  int yoffsetSave = b.getVPos() ;
      int xoffset;
	  int yoffset = 0;
	  int line = 0, breakNode, indent, startNode = 0;
	  bbox.x = xoffsetSave;
	  bbox.y = yoffsetSave;

      while ( line < breaks )
      {
         breakNode = mLineBreaks.elementAt(line);
         indent = mIndents.elementAt(line);
         Box firstNode = mNodes.elementAt(startNode);
         Box lastNode = mNodes.elementAt(breakNode);
		 // These view lists are appended to, not cleared, here.
		 view.breaks.add(Integer.valueOf(lastNode.getRight()));
         view.indents.add(Integer.valueOf(indent));

         int right = lastNode.getRight() - firstNode.getHPos() + indent;
		 if ( right > bbox.x + bbox.width ) bbox.width = (right - bbox.x) ;
		 if ( line == breaks-1 ) bbox.height = (yoffset + lineHeight - bbox.y) ;
         xoffset = xoffsetSave + indent - firstNode.getHPos(); // offset for the nodes of this line
         for (elem = startNode; elem <= breakNode; elem++)
         {
            mNodes.elementAt(elem).setHOffset( xoffset );
            mNodes.elementAt(elem).setVOffset( yoffset );
         }
		 yoffset += lineHeight + 5;
         startNode = breakNode + 1;
		 line++;
      }

	  view.setTrueBoundingBox(bbox);
   }

   /**
    * The first line reads indentalignfirst/indentshiftfirst and the last line reads
    * indentalignlast/indentshiftlast, each falling back to indentalign/indentshift when set to
    * "indentalign" or "indentshift". All other lines read indentalign/indentshift directly. An
    * "auto" line-break operator is rewritten to "id" on the node itself.
    */
   private static String[] getAlignmentAndOffset(Box b, int breakNode, boolean last)
   {
      String alignment, shiftString, result[] = new String[2];
      Box n = BoxUtilities.getEmbellishedNodeBase(mNodes.elementAt(breakNode));

      // The first pass passes node 0, so index 0 selects the first-line attributes.
      if ( breakNode == 0 )
      {
         alignment = n.getAttributeByKey(INDENTALIGNFIRST);
         if ( alignment.equals("indentalign") )
            alignment = n.getAttributeByKey(INDENTALIGN);
         shiftString = n.getAttributeByKey(INDENTSHIFTFIRST);
         if ( shiftString.equals("indentshift") )
            shiftString = n.getAttributeByKey(INDENTSHIFT);
      }
      else if ( last )
      {
         alignment = n.getAttributeByKey(INDENTALIGNLAST);
         if ( alignment.equals("indentalign") )
            alignment = n.getAttributeByKey(INDENTALIGN);
         shiftString = n.getAttributeByKey(INDENTSHIFTLAST);
         if ( shiftString.equals("indentshift") )
            shiftString = n.getAttributeByKey(INDENTSHIFT);
      }
      else
      {
         alignment = n.getAttributeByKey(INDENTALIGN);
         shiftString = n.getAttributeByKey(INDENTSHIFT);
      }

	  // An "auto" line on a dsi-linebreakop node is turned into ID alignment on the node itself,
	  // so later reads also see "id".
	  if ( alignment.equals("auto") && n.getAttributeByKey(LINEBREAK).equals("dsi-linebreakop") )
	  {
		  alignment = "id";
		  n.setAttributeByKey( INDENTALIGN, alignment );
		  n.setAttributeByKey( INDENTTARGET, mDSILineBreakId );
	  }

      result[0] = alignment;
      result[1] = shiftString;
      return result;
   }

   /**
     * Computes the indent of the line starting at firstNode.
     */
   private static int getIndentation(Box b, int lineWidth,
                   int defaultIndentAmount,int firstNode, int lastNode,
                   int breakNode, String alignment, String shiftString)
   {
      // firstNode is the break node itself when the previous line ended before it ("before"
      // style), or else the node just after it.
      assert( firstNode == breakNode || firstNode == breakNode+1 );

      Box breakNodeObj = mNodes.elementAt(breakNode);
      int indent, indentAmount = defaultIndentAmount;
      // Pixel width of the line from firstNode's left edge to lastNode's right edge.
      int currentWidth = mNodes.elementAt(lastNode).getHPos() +
			 mNodes.elementAt(lastNode).getWidth() -
			 mNodes.elementAt(firstNode).getHPos();

      if ( breakNodeObj.hasAttribute("dsi:indentamount") )
      {
			try {
				indentAmount = Integer.parseInt(breakNodeObj.getAttributeByKey(DSI_INDENTAMOUNT));
			} catch ( NumberFormatException nfe ) {
			}
      }

      // Example: indent amount 30 at depth 3 gives 90; at depth 8 on a 400-pixel line, 240 is
      // capped to 200.
      indent = mDepths.elementAt(breakNode) * indentAmount;

      if ( indent > (lineWidth * MAX_INDENT) )
         indent = Math.round(lineWidth * MAX_INDENT);

      if ( alignment.equals("auto") )
      {
         if ( firstNode == 0 )
            indent = 0;
      }
      else if ( alignment.equals("left") )
         indent = 0;
      else if ( alignment.equals("center") )
      {
         // Example: line width 400 and content width 300 give (400 - 300) / 2 = 50; a single-node
         // line or a nested box gets 0.
         indent = lastNode > firstNode && !ignoreWidthForIndent ? (lineWidth - currentWidth) / 2 : 0; 
      }
      else if ( alignment.equals("right") )
      {
         indent = lastNode > firstNode && !ignoreWidthForIndent? lineWidth - currentWidth : 0; 
      }
      else if ( alignment.equals("id") )
      {
         // A line that is still the first one has no earlier line to align to.
         if ( isOnFirstLine(firstNode) )
            indent = 0;
         else
         {   
			 assert(mLineBreaks.size() > 0);
			 assert(breakNode >= mLineBreaks.elementAt(0));
			       
			 String id;
			 Box idSource = BoxUtilities.getEmbellishedNodeBase(breakNodeObj);
			 
			 id = idSource.getAttributeByKey(INDENTTARGET);
			 indent = getIndentToID(b, idSource, id, breakNode, indent, indentAmount);
			 
			 if ( indent > (lineWidth * MAX_INDENT_ID) )
				indent = Math.round(lineWidth * MAX_INDENT_ID);
         }
      }

      // An empty or non-numeric shift throws; the exception is printed and the indent is left
      // unchanged.
      try {
		indent += Integer.parseInt(shiftString);
      }
	  catch ( NumberFormatException e ) {
			System.out.println(e);
	  }

      // Clamps to the room left on the line. Example: width 400, content 350 and indent 90 give
      // max(0, 50) = 50.
      if ( indent < 0 ) indent = 0;
      else if ( indent + currentWidth > lineWidth )
         indent = Math.max(0, lineWidth - currentWidth);

      return indent;
   }

   private static boolean isOnFirstLine(int breakNode)
   {
      // An index lies on the first line when no break is recorded yet or it is at most the first
      // break's index.
      if ( mLineBreaks.size() == 0 || breakNode <= mLineBreaks.elementAt(0) )
      {
         return true;
      }
      return false;
   }

   private static boolean isRootLevelLineBreak(Box b)
   {
      // True when b is reached down a chain of only children starting below the root; b equal to
      // the root itself gives false.
      Box root = b.my_view.root;
      while ( root.getNumChildren() == 1 )
      {
         root = root.getChild(0);
         if ( b == root ) return true;
      }
      return false;
   }

   /**
    * Returns the indent for aligning with the node carrying the given ID: first among the laid-out
    * leaves, then among previous siblings up the ancestor chain. With no lines laid out, the given
    * indent is returned.
    */
   private static int getIndentToID(Box currentBox, Box b, String id, int breakNode, int indent, int indentAmount)
   {
      if ( mLineBreaks.size() == 0 )
		return indent;

      for (int prevn = 0 ; prevn <= breakNode; prevn++)
      {
		// Searches leaves up to the break node, including their descendants; the first match
		// decides the result.
		int local_indent = getIndentToIDRecursive(mNodes.elementAt(prevn), id, prevn ); 
		if ( local_indent >= 0 ) 
		{
			// For dsi-linebreakop nodes the ID only signals that a match exists; the indent is
			// built from indentAmount instead of the match's position. Outside the root-level
			// chain it is 0.
			if ( b.getAttributeByKey(LINEBREAK).equals("dsi-linebreakop") )
			{
				if ( isRootLevelLineBreak(currentBox) )
				{
					if (prevn < breakNode && prevn < mNodes.size())
						indent = local_indent + indentAmount;
					else if ( b instanceof MO && ((MO)b).getOperatorProperty().isLineBreakOp())
						indent = indentAmount;
					else
						indent = hasLineBreakOp ? 2 * indentAmount : indentAmount;
				}
				else
					indent = 0;
			}
			else
				indent = local_indent;
			return indent;
		}
      }
      
      Box parent = currentBox;
      while (parent != null) {
          Box pnode = parent.getPreviousSibling( false );
          while (pnode != null) {
              // Passing the node count as maxn makes a match return its raw horizontal position.
              int local_indent = getIndentToIDRecursive(pnode, id, mNodes.size());
              if (local_indent >= 0) return local_indent;
              pnode = pnode.getPreviousSibling( false );
          }
          parent = parent.getParent();
      }       
      
      return indent;
   }

   private static int getIndentToIDRecursive(Box node, String id, int maxn)
   {
      // Returns the pixel column of the first node in depth-first order whose ID matches, or -1
      // when there is none or it cannot be placed yet.
      String nodeID = node.getAttributeByKey(ID);
      
      if ( nodeID.length() > 0 && nodeID.equals(id) )
      {
         if ( maxn == mNodes.size() ) 
		     return node.getHPos();
         
         // A leaf past the last recorded break sits on the line being laid out, whose indent is
         // not known yet.
         if ( maxn > mLineBreaks.elementAt(mLineBreaks.size()-1) )
            return -1;
         
         int prevStart = 0;
         
         for ( int k = 0; k < mLineBreaks.size() ; k++ )
         {
            if ( maxn <= mLineBreaks.elementAt(k) )
            {
               if ( k > 0 )
               {
                  prevStart = mLineBreaks.elementAt(k-1);
                  prevStart = mNodes.elementAt(prevStart+1).getHPos();
               }
               
               return mIndents.elementAt(k) + node.getHPos() - prevStart;
            }
         }
         
         return -1;
      }
      else // first check children nodes
      {
         for ( int kk = 0; kk < node.getNumChildren(); kk++ )
         {
            int result = getIndentToIDRecursive(node.getChild(kk), id, maxn);
            
            // if found, don't check siblings
            if ( result >= 0 ) return result;
            
            // else check next sibling
         }
         
         return -1;
      }
   }

   /**
    * Scans forward from node i and returns {last node on the line, break node}. The two differ by
    * one when the break is "before" its node, which then starts the next line.
    */
   private static int[] findBestLineBreakStartingAtIthNode(int startNode,
           int i, int xoffset, int lineWidth)
   {
      boolean nested;
      String breakStyle;
      int firstBreakable = i;
      int breakNode, endNode, result[] = new int[2];
      double lastPenalty = UNSET_PENALTY, penalty;
      int startOffset = mNodes.elementAt(i).getHPos();
      // Projected line width if the line ended at the current node: indent plus that node's right
      // edge, measured from the first scanned node.
      int lineFill = xoffset + mNodes.elementAt(i).getRight()
			- startOffset;
      int lastLegalNode = startNode;

      endNode = breakNode = i;

      // Scanning stops at a zero penalty, or once the fill passes the target ratio, though it
      // always continues until one node with a finite penalty is found.
      while ( lastPenalty > 0.0 && ( lineFill <= lineWidth * fillLineRatio ||
                   lastLegalNode == startNode ) ) 
      { 
         Box pNode = mNodes.elementAt(i);
         breakStyle = getLineBreakStyle(pNode);
         nested = false;

         // A non-operator leaf next to a nobreak neighbour gets the forbidding penalty, which
         // keeps marked function names and arguments together.
         if ( !(pNode instanceof MO) && !(pNode instanceof MSpace))
         {
			if ( i > 0 &&
				mNodes.elementAt(i-1).getAttributeByKey(LINEBREAK).equals("nobreak") )
               nested = true;
			if ( !nested && i < mNodes.size()-1 &&
				mNodes.elementAt(i+1).getAttributeByKey(LINEBREAK).equals("nobreak") )
               nested = true;
         }

         if ( breakStyle != null )
         {
            penalty =  nested ? UNSET_PENALTY :
					computePenalty(i > startNode ? mNodes.elementAt(i-1):null,
					pNode,
					i < mNodes.size()-1 ? mNodes.elementAt(i+1):null,
                               lineWidth,
                               mDepths.elementAt(i),
                               lineFill, breakStyle);

			/* lastLegalNode becomes index of the last node with a finite penalty */
			if ( penalty != UNSET_PENALTY )
               lastLegalNode = i;
            // With <=, a later node wins a tie. A "before" break at the line's first node is
            // refused, as it would leave an empty line.
            if ( (penalty <= lastPenalty) && (i > startNode ||
                 !breakStyle.equals("before")))
            {
               /* cannot linebreak before the first node of the line */
               lastPenalty = penalty;
               breakNode = i;
               endNode = breakStyle.equals("before") ? i-1 : i;
            }
         }
		 i++;
		 if ( i < mNodes.size() )
		 {
			// A "before" node starts the next line, so the fill stops at its predecessor's right
			// edge.
			if ( getLineBreakStyle(mNodes.elementAt(i)).equals("before") )
			   lineFill = xoffset + mNodes.elementAt((i-1)).getRight()
			   - startOffset;
			else
			   lineFill = xoffset + mNodes.elementAt(i).getRight()
			   - startOffset;
		 }
		 else  /* i == mNodes.size() */
		 {
			lineFill = xoffset + mNodes.elementAt((i-1)).getRight()
			   - startOffset;
			// Reaching the end with everything fitting makes the rest one line with penalty 0.
			if ( lineFill <= lineWidth )
			{
				lastPenalty = 0.0;
				breakNode = endNode = mNodes.size()-1;
			}
			break;
		 }
      }

	  // If no acceptable break was chosen and the line overflows, it falls back to the last node
	  // with a finite penalty.
	  if ( lastPenalty == UNSET_PENALTY && lineFill > lineWidth
		   && lastLegalNode != startNode )
	  {
		 breakNode = endNode = lastLegalNode;
	  }

      // Keeps the line from ending before the scan's first node.
      if ( endNode < firstBreakable )
		endNode = firstBreakable;

      result[0] = endNode;
      result[1] = breakNode;
      return result;
		
   }
			
	/**
	 * Reads an explicit linebreakstyle attribute. Without one, forced breaks, right fences, ',',
	 * ';', '!' and postfix operators break after, a "newline" MO or other operators break before,
	 * a "newline" non-operator breaks after, and any other non-operator is "unset".
	 */
	private static String getLineBreakStyle(Box s) 
	{
		 s = BoxUtilities.getEmbellishedNodeBase(s);
			
		 String breakStyle = s.getExplicitAttribute(LINEBREAKSTYLE);

		 if (breakStyle == null || breakStyle.length() == 0) 
		 {
			if (BoxUtilities.isForcedLinebreak(s)) 
			{
				breakStyle = "after";
			} 
			else if ( s.getAttributeByKey(LINEBREAK).equals("newline") ) 
			{
				if (s instanceof MO) breakStyle = "before";
				else breakStyle = "after";
			} 
			else if (s instanceof MO) 
			{
				char op = (s.udata.length() > 0) ? 
					  s.udata.charAt(0) : (char)0;

				if (((MO)s).getOperatorProperty().isRFence())
					breakStyle = "after";
				else if (op == ',' || op == ';' || op == '!')
					breakStyle = "after";
				else if (PrimaryRuleSet.isUnaryPostfixOp(s))
					breakStyle = "after";
				else
					breakStyle = "before";
			}
			else 
			{
				breakStyle = "unset";
			}
		 }

		 return breakStyle;
	}

	private static double computePenalty(Box l, Box s, Box r, int lineWidth,
										int depth, int fill, String breakStyle)
	{
		Box lBase = BoxUtilities.getEmbellishedNodeBase(l);
		Box base = BoxUtilities.getEmbellishedNodeBase(s);
		Box rBase = BoxUtilities.getEmbellishedNodeBase(r);
		String breakType = base.getAttributeByKey(LINEBREAK);

		// Example: weighting 0.2, depth 2 (0.173554) and fill penalty 0.04 give 0.8 * 0.173554 +
		// 0.2 * 0.04 ≈ 0.1468; "badbreak" makes it about 0.587, and an unset style then about
		// 0.734.
		double penalty = (1.0 - fillLineWeighting) * getDepthPenalty(depth) + fillLineWeighting * getLineFillPenalty(fill, lineWidth);

		if ( BoxUtilities.isForcedLinebreak(base) )
			breakType = "newline";
		else if ( isInvisibleTimesBreak( breakStyle, lBase, rBase ) )
		{
		    breakType = "nobreak";
		}
		else if ( isApplyFunctionPenalty( breakStyle, lBase, base, rBase ) )
		{
		    breakType = "badbreak";
		}
		else
		{
			if ( isOpenClosePenalty(lBase, rBase) )
				penalty *= 1.4;
			else if ( isConsequetiveLargeOpPenalty(lBase, base) )
				penalty *= 1.7;

			// Must break at the ID specified
			if ( fill > lineWidth * MAX_INDENT_ID &&
			// if the equation doesn't fit - cannot force break
				 mNodes.elementAt(mNodes.size()-1).getRight() -
				 mNodes.elementAt(0).getLeft() > lineWidth &&
				 base.getAttributeByKey(LINEBREAK).equals("dsi-linebreakop") &&
				 base.hasAttribute("id") &&
				 base.getAttribute("id").equals(mDSILineBreakId) )
				 breakType = "newline";

			// A leaf without a break style inherits nobreak or badbreak from either neighbour,
			// with nobreak checked first.
			if (breakStyle.equals("unset"))
			{
				String leftBreak = "", rightBreak = "";
				if ( lBase != null ) leftBreak = lBase.getAttributeByKey(LINEBREAK);
				if ( rBase != null ) rightBreak = rBase.getAttributeByKey(LINEBREAK);

				if (leftBreak.equals("nobreak") || rightBreak.equals("nobreak"))
					breakType = "nobreak";
				else if (leftBreak.equals("badbreak") || rightBreak.equals("badbreak"))
					breakType = "badbreak";
			}
		}

		// Newline breaks cost 0 and stop the search at once; goodbreak quarters the cost, badbreak
		// quadruples it and nobreak forbids the break.
		if ( breakType.equals("newline") || breakType.equals("indentingnewline") )
			penalty = 0.0;
		else if ( breakType.equals("goodbreak") ) {
			penalty *= 0.25; 
		}
		else if (breakType.equals("badbreak"))
			penalty *= 4.0;
		else if ( breakType.equals("nobreak") )
			penalty = UNSET_PENALTY;
		else if ( breakType.length() == 0)
			penalty *= 1.0;

		// Nodes without a break style are penalized more:

		if ( breakStyle.equals("unset") && penalty != UNSET_PENALTY )
			penalty *= 1.25;

		return penalty;
	}

	/**
	 * Refuses to separate an invisible-times operator from the side the break would cut it from.
	 */
	private static boolean isInvisibleTimesBreak(String breakStyle, Box lBase, Box rBase )
	{
		if ( breakStyle.equals( "before" ) )
		{
			if ( BoxUtilities.isInvisibleTimes( lBase ) )
				return true;
		}
		else if ( breakStyle.equals( "after" ) )
		{
			if ( BoxUtilities.isInvisibleTimes( rBase ) )
				return true;
		}
		return false;
	}

	/**
	 * True when the node or the neighbour the break would cut off is an apply-function operator.
	 */
	private static boolean isApplyFunctionPenalty( String breakStyle,
							Box lBase, Box base, Box rBase )
	{
		if ( BoxUtilities.isApplyFunction( base ) )
		    return true;
		if ( breakStyle.equals( "before" ) )
		{
			if ( BoxUtilities.isApplyFunction( lBase ) )
				return true;
		}
		else if ( breakStyle.equals( "after" ) )
		{
			if ( BoxUtilities.isApplyFunction( rBase ) )
				return true;
		}
		return false;
	}

	
	/**
	 * A break right after an opening fence or right before a closing fence costs 1.4 times more.
	 */
	private static boolean isOpenClosePenalty( Box lBase, Box rBase )
	{
		if ( lBase instanceof MO && ((MO)lBase).getOperatorProperty().isLFence() )
			return true;
		if ( rBase instanceof MO && ((MO)rBase).getOperatorProperty().isRFence() )
			return true;
		return false;
	}

	/**
	 * Two large operators in a row cost 1.7 times more to split.
	 */
	private static boolean isConsequetiveLargeOpPenalty( Box lBase, Box base )
	{
		if ( BoxUtilities.isLargeOperator( lBase ) &&
		     BoxUtilities.isLargeOperator( base ) )
			return true;
		return false;
	}

	private static double getDepthPenalty(int depth)
	{
		// Example: depth 16 gives 1 - 3.482066 / 16 ≈ 0.782, continuing the rise of the table.
		if (depth >= NUM_DEPTH_PRECOMPUTED_VALS)
			return 1.0 - 3.482066 / depth;

		return DEPTH_PENALTY[depth];
	}

	private static double getLineFillPenalty(int fill, int lineWidth)
	{
		// Squared relative distance from the target fill. Example: ratio 0.9 on 500 pixels gives
		// target 450; fill 450 costs 0 and fill 300 costs (1/3)² ≈ 0.111, so both under- and
		// over-filled lines cost more.
		double ratio = (double)fill / (fillLineRatio * lineWidth) - 1.0; 

		return ratio * ratio;
	}

	/* Resets all static state before a new line breaking operation */
	private static void clearAllStates()
	{

	  // The fill ratio and ignoreWidthForIndent are not reset here; handleLineBreak sets both on
	  // each call.
	  mNodes.removeAllElements();
	  mDepths.removeAllElements();
	  mRowNodes.removeAllElements();

	  mLineBreaks.removeAllElements();
	  mIndents.removeAllElements();

	  hasLineBreakOp = false;

	  mDSILineBreakId = DEFAULT_LINEBREAKOP_ID;
	}
    
}
