/*
 * Checks Xlate's copies of an object's public fields and map entries to XML and back, and to a Map
 * and back, including escaping, dotted field names and entries that cannot be rebuilt. It also
 * drives XmlStreamParser directly to cover declarations, comments, CDATA, snippets and select.
 * Xlate is built with the element name xlate, the tag each entry uses in the XML shown in
 * readsAmpersandWithoutEntityEnd.
 */
package nik777.xlate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Tests for Xlate: public fields to XML and back, and to a Map and back; and its XmlStreamParser. */
public class XlateTest {

  /** Object with public fields for the copies. */
  public static class Item {
    public int count;
    public String label;
    public boolean on;
    public double ratio;
    /**
     * A map-valued field, so the round trip covers nested entries as well as scalars.
     */
    public HashMap extra;
  }

  /** Object whose field holds another object, for dotted names. */
  public static class Outer {
    /**
     * The field initializer makes item non-null from construction, so the dotted name item.count
     * has an object to set.
     */
    public Item item = new Item();
  }

  @Test
  public void copiesFieldsToXmlAndBack() throws Exception {
    Item in = new Item();
    in.count = 7;
    in.label = "two words";
    in.on = true;
    in.ratio = 1.5;
    in.extra = new HashMap();
    in.extra.put("k", "v");
    Xlate x = new Xlate(null, "xlate");
    StringWriter xml = new StringWriter();
    HashMap args = new HashMap();
    args.put("id", "1");
    // args become attributes of the root item element, and reading fills the read map with them,
    // so the two maps must match.
    x.copy(in, xml, "item", args);
    Item out = new Item();
    HashMap read = new HashMap();
    x.copy(new StringReader(xml.toString()), out, "item", read);
    assertEquals(7, out.count);
    assertEquals("two words", out.label);
    assertTrue(out.on);
    assertEquals(1.5, out.ratio, 0);
    assertEquals(in.extra, out.extra);
    assertEquals(args, read);
  }

  @Test
  public void copiesFieldsToMapAndBack() {
    Item in = new Item();
    in.count = 3;
    in.label = "a b";
    // The cast picks the object-to-Map overload. A null map makes copy return a new one, which
    // holds count as an Integer.
    Map map = Xlate.copy(in, (Map)null);
    assertEquals(Integer.valueOf(3), map.get("count"));
    map.put("count", "42");
    Item out = new Item();
    // The string "42" must be converted to the int field, while label comes back unchanged from
    // the map.
    Xlate.copy(map, out);
    assertEquals(42, out.count);
    assertEquals("a b", out.label);
  }

  @Test
  public void dottedNameSetsFieldOfInnerObject() {
    HashMap map = new HashMap();
    map.put("item.count", "5");
    Outer out = new Outer();
    Xlate.copy(map, out);
    assertEquals(5, out.item.count);
  }

  @Test
  public void escapesTextAndAttributesAndReadsThemBack() throws Exception {
    HashMap in = new HashMap();
    // The key and value hold <, >, &, an apostrophe and double quotes, so escaping in names,
    // values and attributes must all survive the round trip.
    in.put("it's <1>", "<a> & 'b' \"c\"");
    HashMap args = new HashMap();
    args.put("id", "o'k & <x>");
    Xlate x = new Xlate(null, "xlate");
    StringWriter xml = new StringWriter();
    x.copy(in, xml, "m", args);
    HashMap out = new HashMap();
    HashMap read = new HashMap();
    x.copy(new StringReader(xml.toString()), out, "m", read);
    assertEquals(in, out);
    assertEquals(args, read);
  }

  /**
   * The timeout turns a parser that loops on a stray & into a failure instead of a hang.
   */
  @Test(timeout = 10000)
  public void readsAmpersandWithoutEntityEnd() throws Exception {
    HashMap out = new HashMap();
    // The & in R&D and in Q& has no entity ending, the text entry has leading and trailing
    // whitespace that must be trimmed, and entry j after them must still be read.
    new Xlate(null, "xlate").copy(new StringReader("<m><xlate name='k' value='R&D'/><xlate name='q' value='Q&'/>"
        + "<xlate name='t'>\n\tMy R&D\n\t</xlate><xlate name='j' value='2'/></m>"), out, "m", null);
    assertEquals("R&D", out.get("k"));
    assertEquals("Q&", out.get("q"));
    assertEquals("My R&D", out.get("t"));
    assertEquals("2", out.get("j"));
  }

  @Test
  public void skipsChildrenOfElementThatCannotBeBuilt() throws Exception {
    HashMap in = new HashMap();
    in.put("inner", Collections.singletonMap("k", "v"));
    in.put("j", "2");
    Xlate x = new Xlate(null, "xlate");
    StringWriter xml = new StringWriter();
    x.copy(in, xml, "m", null);
    HashMap out = new HashMap();
    x.copy(new StringReader(xml.toString()), out, "m", null);
    // The map nested under inner is written as child elements. Reading must drop those children
    // instead of storing k at the top level, leaving only j.
    assertEquals(Collections.singletonMap("j", "2"), out);
  }

  static XmlStreamParser parse(String text) throws Exception {
    XmlStreamParser p = new XmlStreamParser();
    p.open(new StringReader(text));
    return p;
  }

  @Test(timeout = 10000)
  public void parsesDeclarationsCommentsAndCdata() throws Exception {
    // next(ELEMENT) passes over the DOCTYPE, CDATA and comment. The hyphenated b-c is expected at
    // nesting level 2 inside a.
    XmlStreamParser p = parse("<!DOCTYPE a><a><![CDATA[x]]><!-- y --><b-c/></a>");
    p.next(XmlStreamParser.ELEMENT);
    assertEquals("a", p.value());
    assertEquals(1, p.level());
    p.next(XmlStreamParser.ELEMENT);
    assertEquals("b-c", p.value());
    assertEquals(2, p.level());
    p = parse("<!DOCTYPE a><a/>");
    p.next();
    assertEquals("a", p.value());
    p.next(XmlStreamParser.ELEMENT);
    assertEquals(1, p.level());
    // Unclosed input must make next(END) return false.
    assertFalse(parse("<a>x").next(XmlStreamParser.END));
  }

  @Test
  public void snippetKeepsQuotedAttribute() throws Exception {
    // The snippet from the element to its close keeps the single-quoted attribute as written and
    // ends with a newline.
    assertEquals("<a b='c'>\n", parse("<a b='c'>x</a>").snippet(XmlStreamParser.ELEMENT, XmlStreamParser.CLOSE));
  }

  @Test
  public void selectReadsAttributesAfterUnknownOne() throws Exception {
    XmlStreamParser p = parse("<e other='x' name='hi' en='Hello'/><f>say {hi}</f>");
    p.next(XmlStreamParser.ELEMENT);
    // The unknown attribute other comes first. select must still take name and the en attribute
    // from e, so that {hi} in f's content is expected to read as Hello.
    XmlStreamParser.select(p, null, "en");
    p.next(XmlStreamParser.ELEMENT);
    p.next(XmlStreamParser.CONTENT);
    assertEquals("say Hello", p.value());
  }
}
