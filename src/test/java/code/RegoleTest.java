/*
 * The rules the jobs rest on: topic building in Luci.getMqttTree and the file rules of Helper.
 */
package code;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegoleTest {

	@TempDir
	Path dir;

	@Test
	void mqttTreeAggiungeETogliBarre() throws Exception {
		// mqttTree is private and static, so it is set by reflection to test getMqttTree without
		// starting the program.
		Field tree = Luci.class.getDeclaredField("mqttTree");
		tree.setAccessible(true);
		tree.set(null, "casa/zona/");
		assertEquals("to/casa/zona/gpio/OUT1", Luci.getMqttTree("to", "gpio/OUT1"));
		// Slashes at either side of the join are collapsed, so the result has no doubled slash.
		assertEquals("to/casa/zona/gpio/OUT1", Luci.getMqttTree("to/", "/gpio/OUT1"));
	}

	@Test
	void regoleDeiFile() throws Exception {
		String f = dir.resolve("zona.json").toString();
		Helper.scriviFile(new JSONObject("{\"a\":1,\"b\":2,\"c\":3}"), f);
		List<String> righe = Files.readAllLines(Path.of(f));
		assertEquals(3, righe.size());
		// Three keys give three lines, and all but the last end with a comma.
		assertTrue(righe.get(0).endsWith(",") && righe.get(1).endsWith(","));
		assertTrue(new JSONObject("{\"a\":1,\"b\":2,\"c\":3}").similar(new JSONObject(Helper.leggiFile(f))));

		Helper.scriviFile("x", f);
		Helper.appendiFile("c", f);
		// scriviFile overwrites the file; appending c after x leaves an empty line between them.
		assertEquals(List.of("x", "", "c"), Files.readAllLines(Path.of(f)));

		// A missing file reads as an empty string instead of throwing.
		assertEquals("", Helper.leggiFile(dir.resolve("manca.json").toString()));
	}
}
