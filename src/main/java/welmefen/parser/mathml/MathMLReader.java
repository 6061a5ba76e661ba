/*
 * Builds a box tree from a MathML file with the JDK DOM parser. Element names map to box classes:
 * any namespace prefix is dropped, and unknown names become a plain Box. Attributes with known
 * keys are stored and the others dropped. Because math's attributes land on the wrapping mstyle,
 * they act as inherited values for everything inside.
 */
package welmefen.parser.mathml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import welmefen.schema.Box;
import welmefen.schema.MI;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MPhantom;
import welmefen.schema.MRow;
import welmefen.schema.MSpace;
import welmefen.schema.MStyle;
import welmefen.schema.MTable;
import welmefen.schema.MTd;

/**
 * Reads a MathML file into boxes. math becomes the root, holding one mstyle that takes math's
 * attributes and holds the content.
 */
public class MathMLReader
{
	public static Box read(File file) throws Exception
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());   // the caller reports what is thrown
		Element math = builder.parse(file).getDocumentElement();
		Box root = new Box();
		Box style = new MStyle();
		root.add(style);
		fill(style, math);
		return root;
	}

	private static Box read(Element element)
	{
		String name = element.getTagName();
		Box b;
		// Takes the text after the first colon: "m:mo" gives "mo"; with no colon indexOf is -1, so
		// the whole name is used.
		switch (name.substring(name.indexOf(':') + 1))
		{
			case "mrow": b = new MRow(); break;
			case "mstyle": b = new MStyle(); break;
			case "mtd": b = new MTd(); break;
			case "mtable": b = new MTable(); break;
			case "mi": b = new MI(); break;
			case "mn": b = new MN(); break;
			case "mo": b = new MO(); break;
			case "mspace": b = new MSpace(); break;
			case "mphantom": b = new MPhantom(); break;
			// msup, mfrac and other unlisted names land here; BoxUtilities treats such a plain Box
			// with children as handing on its first child's operator.
			default: b = new Box();
		}
		fill(b, element);
		return b;
	}

	/** Sets the known attributes of element on b and adds its children, or its text to a token. */
	private static void fill(Box b, Element element)
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int ii = 0; ii < attributes.getLength(); ii++)
		{
			short key = Box.getAttributeKey(attributes.item(ii).getNodeName());
			if ( key >= 0 )
				b.setAttributeByKey(key, attributes.item(ii).getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if ( child instanceof Element )
				b.add(read((Element) child));
		// Only an element without element children keeps text, trimmed: " x " becomes "x"; text
		// between child elements is dropped.
		if ( b.getNumChildren() == 0 )
			b.udata = element.getTextContent().trim();
	}
}
