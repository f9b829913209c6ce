package pritalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pritalio.core.MiniJson;

/** What Json writes, MiniJson reads back the same. */
class JsonTest {
  @Test void roundTrip() {
    String text = new Json().obj().kv("name", "a \"b\"\n\u0001").kv("n", 3).kv("x", 2.5).kv("ok", true)
        .kv("none", (String)null).key("list").arr().obj().kv("i", 1).endObj().obj().endObj().endArr()
        .key("empty").arr().endArr().endObj().toString();
    Map<String, Object> o = MiniJson.object(MiniJson.parse(text));
    assertEquals("a \"b\"\n\u0001", MiniJson.string(o.get("name")));
    assertEquals(3.0, MiniJson.number(o.get("n")));
    assertEquals(2.5, MiniJson.number(o.get("x")));
    assertEquals(Boolean.TRUE, o.get("ok"));
    assertNull(o.get("none"));
    List<Object> list = MiniJson.array(o.get("list"));
    assertEquals(2, list.size());
    assertEquals(1.0, MiniJson.number(MiniJson.object(list.get(0)).get("i")));
    assertEquals(List.of(), MiniJson.array(o.get("empty")));
  }

  @Test void wrongKindsAreNullAndBadTextThrows() {
    Object parsed = MiniJson.parse(" [1, \"\\u00e9\", -2e3, false] ");
    assertEquals(List.of(1.0, "é", -2000.0, false), parsed);
    assertNull(MiniJson.object(parsed));
    assertNull(MiniJson.string(1.0));
    assertNull(MiniJson.number("1"));
    for (String bad : new String[] {"{", "[1,]", "{\"a\" 1}", "nul", "1 2", "\"open"}) {
      assertThrows(RuntimeException.class, () -> MiniJson.parse(bad), bad);
    }
  }
}
