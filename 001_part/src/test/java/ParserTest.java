/*
 * Checks how Parser maps types to controls and what one ParseData call leaves in its tables,
 * including multi-line values and the reset that each call performs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ParserTest {

  private static ArrayList lines(String... lines) {
    // Returns a mutable copy, since the tests add prop blocks to it with addAll.
    return new ArrayList(Arrays.asList(lines));
  }

  private static ArrayList prop(String id, String type, String flags) {
    // Builds one prop block whose name and help are the id followed by " name" and " help".
    return lines("prop:", "id:" + id, "name:" + id + " name", "type:" + type, "flags:" + flags, "help:" + id + " help");
  }

  @Test
  public void typesMapToControls() {
    String[][] cases = {
      {"d 0 1", "1"}, {"f 0 1", "1"}, {"s", "2"}, {"d", "2"}, {"f", "2"}, {"d 1 10", "3"},
      {"f 0 20", "3"}, {"s 1", "4"}, {"d 0 2 ~Off~Slow~Fast", "5"}, {"s ~a~b", "5"}, {"p(s name)", "6"},
    };
    for (String[] c : cases) {
      // The type doubles as the failure message.
      assertEquals(c[0], c[1], Parser.controlCode(c[0]));
    }
    // Events get no control.
    assertNull(Parser.controlCode("e"));
  }

  @Test
  public void rowsNodesValuesAndHelp() {
    // The class block's id line is ignored, and only its name is kept.
    ArrayList info = lines("class:", "name:Population", "id:Population");
    info.addAll(prop("name", "s", "0"));
    info.addAll(prop("creatures", "l Creature", "0"));
    info.addAll(prop("joints", "l Joint", "0"));
    info.addAll(prop("world", "o World", "0"));
    info.addAll(prop("changed", "e", "0"));
    info.addAll(prop("version", "s", "32"));
    Parser parser = new Parser();
    // A value splits at the first colon only, so name keeps "A: b".
    parser.ParseData(info, lines("name:A: b", "creatures:3", "version:1"));

    assertEquals("Population", parser.getClassName());
    assertArrayEquals(new String[] {"2", "name", "name name", "s", "0", "s"}, (String[]) parser.getParsedTypes().get("name"));
    // Flags are kept as given, here 32.
    assertEquals("32", ((String[]) parser.getParsedTypes().get("version"))[4]);
    assertFalse(parser.getParsedTypes().containsKey("changed"));
    assertArrayEquals(new String[] {"l", "3"}, (String[]) parser.getNodes().get("creatures"));
    // joints has no value line, so its count is empty.
    assertArrayEquals(new String[] {"l", ""}, (String[]) parser.getNodes().get("joints"));
    assertArrayEquals(new String[] {"o"}, (String[]) parser.getNodes().get("world"));
    // Only the o and l properties become nodes, which here are creatures, joints and world.
    assertEquals(3, parser.getNodes().size());
    assertEquals("A: b", parser.getValue().get("name"));
    assertEquals("creatures help", parser.getHelp().get("creatures"));
  }

  @Test
  public void multiLineValuesAreJoinedAndEachParseReplacesTheLast() {
    Parser parser = new Parser();
    // The lines between faces:~ and the closing ~ are joined with newlines, and the line after the
    // closing ~ parses as a normal value.
    parser.ParseData(prop("faces", "s 1", "0"), lines("faces:~", "p", "0 0 0", "f", "0 1 2", "~", "next:1"));
    assertEquals("p\n0 0 0\nf\n0 1 2", parser.getValue().get("faces"));
    assertEquals("1", parser.getValue().get("next"));

    parser.ParseData(lines("class:", "name:Other"), lines());
    assertEquals("Other", parser.getClassName());
    // A second call with no props and no values leaves all three tables empty.
    assertEquals(0, parser.getParsedTypes().size() + parser.getValue().size() + parser.getHelp().size());
  }
}
