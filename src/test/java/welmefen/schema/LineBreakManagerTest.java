/*
 * Checks how `LineBreakManager` splits a long MathML equation over several lines. `read` parses
 * markup into a `Box` tree, and `layout` lays it out once on a single line and again at a fraction
 * of that width. `lines` then renders the result as tokens, each tagged with its line number, so
 * each test can compare the whole split as one string. Other checks compare painted positions,
 * such as whether later relation signs line up.
 */
package welmefen.schema;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.parser.mathml.MathMLReader;

public class LineBreakManagerTest {
    /** y = a + b + c + d = e + f */
    static final String SUM = "<mi>y</mi><mo>=</mo><mi>a</mi><mo>+</mo><mi>b</mi><mo>+</mo><mi>c</mi>"
        + "<mo>+</mo><mi>d</mi><mo>=</mo><mi>e</mi><mo>+</mo><mi>f</mi>";

    public static Box read(String content) throws Exception {
        // A temp file is needed because the reader shown here only takes a `File`; `deleteOnExit`
        // removes it when the JVM exits.
        File file = File.createTempFile("equation", ".mml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<math>" + content + "</math>");
        return MathMLReader.read(file);
    }

    /** The tokens of the equation, each followed by the number of the line it is painted on. */
    static String lines(Equation eq) {
        StringBuilder s = new StringBuilder();
        collect(eq.root, eq, s);
        // `trim` drops the leading space that `collect` writes before the first token.
        return s.toString().trim();
    }

    private static void collect(Box b, Equation eq, StringBuilder s) {
        // Only leaves with text count, so empty boxes such as `mspace` never show up in the
        // result.
        if (b.getNumChildren() == 0 && b.udata.length() > 0)
            s.append(' ').append(b.udata).append(eq.getPaintedBounds(b).y / (eq.root.getHeight() + 5));
        for (int ii = 0; ii < b.getNumChildren(); ii++)
            collect(b.getChild(ii), eq, s);
    }

    /** Lays the equation out at a fraction of its one-line width. */
    static EEquation layout(String content, double fraction) throws Exception {
        EEquation eq = new EEquation(read(content), 24);
        // The first pass at a very wide width sets `root.getWidth()` to the one-line width that
        // the second pass scales.
        eq.layout(10000);
        // For example, a one-line width of 300 with fraction 0.6 gives a limit of 180. A fraction
        // above 1 leaves room to spare, so only forced breaks can apply.
        eq.layout((int) (eq.root.getWidth() * fraction));
        return eq;
    }

    private static Box child(Equation eq, int index) {
        // Index counts tokens inside the `mrow`. In `SUM`, 1 and 9 are the two `=` signs and 12 is
        // `f`.
        return eq.root.getChild(0).getChild(0).getChild(index);
    }

    @Test
    public void offsetFormBreaksIntoLinesAndAlignsLaterRelation() throws Exception {
        EEquation eq = layout("<mrow>" + SUM + "</mrow>", 0.6);
        assertEquals("y0 =0 a0 +0 b0 +0 c0 +1 d1 =2 e2 +2 f2", lines(eq));
        assertEquals(3, eq.breaks.size());
        // Both `=` signs share an x position, so the later relation is aligned under the first
        // one.
        assertEquals(eq.getPaintedBounds(child(eq, 1)).x, eq.getPaintedBounds(child(eq, 9)).x);
        assertTrue(eq.getPaintedBounds(child(eq, 1)).x > 0);
    }

    @Test
    public void absoluteFormMovesNodesAndGivesTheBoxItsBounds() throws Exception {
        Equation eq = new Equation(read("<mrow>" + SUM + "</mrow>"), 24);
        eq.layout(10000);
        Box style = eq.root.getChild(0);
        // Integer arithmetic, so a width of 205 gives 123.
        int width = style.getWidth() * 6 / 10;
        // The last argument `true` selects the form that moves the nodes themselves, and the call
        // returns whether it broke anything.
        assertTrue(LineBreakManager.handleLineBreak(style, width, 24, true));
        Box y = child(eq, 0), a = child(eq, 2), eq1 = child(eq, 1), eq2 = child(eq, 9), f = child(eq, 12);
        assertEquals(y.getTop(), a.getTop());
        assertTrue(f.getTop() > a.getTop());
        assertEquals(eq1.getLeft(), eq2.getLeft());
        // The bottom of the last token sets the bottom of the style box.
        assertEquals(f.getTop() + f.getHeight(), style.getTop() + style.getHeight());
        assertTrue(style.getWidth() <= width);
        // it moves nothing when the equation fits
        assertFalse(LineBreakManager.handleLineBreak(style, 10000, 24, true));
    }

    @Test
    public void forcedBreakAppliesToAnEquationThatFits() throws Exception {
        EEquation eq = layout("<mi>a</mi><mo>+</mo><mi>b</mi><mspace linebreak=\"newline\"/><mo>+</mo><mi>c</mi>", 2);
        assertEquals("a0 +0 b0 +1 c1", lines(eq));
        // Without `linebreak="newline"`, an `mspace` forces nothing.
        assertEquals("a0 +0 b0 +0 c0", lines(layout("<mi>a</mi><mo>+</mo><mi>b</mi><mspace/><mo>+</mo><mi>c</mi>", 2)));
    }

    @Test
    public void nobreakAndGoodbreakMoveTheBreak() throws Exception {
        assertEquals("y0 =0 a0 +0 b0 +0 c0 +0 d0 =1 e1 +1 f1", lines(layout("<mrow>" + SUM + "</mrow>", 0.95)));
        String nobreak = SUM.replace("<mo>=</mo><mi>e", "<mo linebreak=\"nobreak\">=</mo><mi>e");
        // With `nobreak` on the second `=`, the break moves one operator later, before `+ f`.
        assertEquals("y0 =0 a0 +0 b0 +0 c0 +0 d0 =0 e0 +1 f1", lines(layout("<mrow>" + nobreak + "</mrow>", 0.95)));
        String goodbreak = SUM.replaceFirst("<mo>\\+</mo>", "<mo linebreak=\"goodbreak\">+</mo>");
        // A `goodbreak` on the first `+` takes the first break even though the line could run
        // further, which pushes the rest onto a third line.
        assertEquals("y0 =0 a0 +1 b1 +1 c1 +1 d1 =2 e2 +2 f2", lines(layout("<mrow>" + goodbreak + "</mrow>", 0.95)));
    }

    @Test
    public void functionNameStaysWithItsArgument() throws Exception {
        String call = "<mrow><mi>y</mi><mo>=</mo><mi>a</mi><mo>+</mo><mi>sin</mi><mo>(</mo><mi>x</mi><mo>+</mo><mi>b</mi><mo>)</mo></mrow>";
        assertEquals("y0 =0 a0 +1 sin1 (1 x1 +2 b2 )2", lines(layout(call, 0.7)));
        // a number before a parenthesis is no function name
        String product = call.replace("<mi>sin</mi>", "<mn>123</mn>");
        // Here the break falls between `123` and `(`, which a function name would not allow.
        assertEquals("y0 =0 a0 +0 1230 (1 x1 +1 b1 )1", lines(layout(product, 0.7)));
    }

    @Test
    public void mstyleAttributeReachesTheNodesInside() throws Exception {
        EEquation eq = layout("<mstyle indentalign=\"left\"><mrow>" + SUM + "</mrow></mstyle>", 0.6);
        assertEquals("y0 =0 a0 +0 b0 +0 c0 +1 d1 =1 e1 +1 f1", lines(eq));
        // With `indentalign="left"`, both lines are indented by 0 and the second `=` is not
        // aligned under the first.
        assertEquals("[0, 0]", eq.indents.toString());
    }
}
