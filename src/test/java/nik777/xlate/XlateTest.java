package nik777.xlate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Tests for Xlate: public fields to XML and back, and to a Map and back. */
public class XlateTest {

  /** Object with public fields for the copies. */
  public static class Item {
    public int count;
    public String label;
    public boolean on;
    public double ratio;
    public HashMap extra;
  }

  /** Object whose field holds another object, for dotted names. */
  public static class Outer {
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
    Map map = Xlate.copy(in, (Map)null);
    assertEquals(Integer.valueOf(3), map.get("count"));
    map.put("count", "42");
    Item out = new Item();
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
}
