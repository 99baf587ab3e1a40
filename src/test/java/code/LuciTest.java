/*
 * Each job of the running program: code.Luci started as a child JVM on a copy of CONF/ and of the
 * certificates, connected over TLS to the stubs/ broker, while this test plays the devices and the
 * other programs on the broker's plain listener.
 */
package code;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuciTest {

	/**
	 * Topic prefix between the direction and the job path in every topic these tests use, as in
	 * "to/" + T + "gpio/OUT1" giving to/casa/zona/gpio/OUT1.
	 */
	static final String T = "casa/zona/";
	/**
	 * A light on IN3 and OUT3; nuovaLuce expects the program to store it under lamp2 and then to
	 * add OUT3 to the outputs list.
	 */
	static final String LUCE_NUOVA = "{\"nome\":\"bagno, doccia\",\"input\":\"IN3\",\"output\":\"OUT3\",\"stato\":false}";

	@TempDir
	Path dir;
	/**
	 * Started by avvia in each test; ferma destroys it without a null check, so every test must
	 * call avvia first.
	 */
	Process luci;
	MqttClient dev;
	/**
	 * Topic and payload pairs of every message seen on the broker, including the test's own
	 * publishes; the Paho callback thread adds to it and the test thread removes from it, so both
	 * sides lock on the list itself.
	 */
	final List<String[]> ricevuti = new ArrayList<>();

	@BeforeEach
	void dispositivi() throws Exception {
		String cert = "certificates/beaglebone/";
		for (String f : List.of("CONF/conf.json", "CONF/zona.json", cert + "caGruppo2.crt", cert + "clientGruppo2.crt", cert + "clientGruppo2.key")) {
			// Files.copy does not create missing parent directories, so they are made first; each
			// test then changes only its own copy of CONF/zona.json.
			Files.createDirectories(dir.resolve(f).getParent());
			Files.copy(Path.of(f), dir.resolve(f));
		}
		dev = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		dev.connect();
		// The subscription is made before avvia starts the program, so the outputs list sent at
		// start-up is not missed.
		dev.subscribe("#", (topic, msg) -> {
			synchronized (ricevuti) {
				ricevuti.add(new String[] {topic, msg.toString()});
				// Wakes any attendi blocked in wait so that it rescans the list.
				ricevuti.notifyAll();
			}
		});
	}

	@AfterEach
	void ferma() throws Exception {
		luci.destroy();
		// Waiting for the child to exit before the temporary directory is removed keeps it from
		// writing into a deleted folder.
		luci.waitFor();
		dev.disconnect();
		dev.close();
	}

	/** Starts the program and waits for its outputs list, sent once it has subscribed. */
	void avvia(String... args) throws Exception {
		// The child uses the same java binary and classpath as the test, and jdk.net.hosts.file
		// makes it resolve host names from stubs/hosts.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=" + Path.of("stubs/hosts").toAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "code.Luci"));
		cmd.addAll(List.of(args));
		// Standard error is merged into out.txt, so avvio's exact-match check also fails on any
		// stack trace.
		luci = new ProcessBuilder(cmd).directory(Files.createDirectories(dir.resolve("run")).toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// Taking this message here means later waits on the same topic see only new lists.
		assertEquals("{\"luci\":[\"OUT1\",\"OUT2\"]}", attendi("to/" + T + "scenari/luci"));
	}

	void pubblica(String topic, String payload) throws Exception {
		// QoS 0 and not retained, so a message published before the program subscribes is lost.
		dev.publish(topic, payload.getBytes(), 0, false);
	}

	/** Takes the first message not yet taken on the topic, waiting at most ten seconds. */
	String attendi(String topic) throws InterruptedException {
		// The deadline is fixed once, so wakeups for other topics do not extend the ten seconds.
		long fine = System.currentTimeMillis() + 10000;
		synchronized (ricevuti) {
			while (true) {
				for (String[] m : ricevuti) {
					if (m[0].equals(topic)) {
						// Removing during the for-each is fine only because the method returns
						// straight after.
						ricevuti.remove(m);
						return m[1];
					}
				}
				long resta = fine - System.currentTimeMillis();
				if (resta <= 0)
					return fail("nessun messaggio su " + topic);
				ricevuti.wait(resta);
			}
		}
	}

	/**
	 * Checks only messages not yet taken by attendi, after a one-second grace period, and removes
	 * nothing.
	 */
	void nessuno(String topic) throws InterruptedException {
		Thread.sleep(1000);
		synchronized (ricevuti) {
			assertTrue(ricevuti.stream().noneMatch(m -> m[0].equals(topic)), topic);
		}
	}

	JSONObject zona() throws Exception {
		return new JSONObject(Files.readString(dir.resolve("CONF/zona.json")));
	}

	/** The device confirms that OUT1 is on. */
	void accendiOut1() throws Exception {
		pubblica("from/" + T + "gpio/OUT1", "{\"event\":1}");
		// similar ignores key order, so only the keys and their values must match.
		assertTrue(new JSONObject("{\"output\":\"OUT1\",\"stato\":true}").similar(new JSONObject(attendi("from/" + T + "luci/luce"))));
	}

	@Test
	void avvio() throws Exception {
		avvia();
		assertEquals("luci started", Files.readString(dir.resolve("out.txt")).trim());
	}

	@Test
	void stampaConArgomento() throws Exception {
		avvia("-v");
		// With -v every received message is printed as topic, space, payload.
		pubblica("to/all", "x");
		attendi("from/" + T + "luci");
		String out = Files.readString(dir.resolve("out.txt"));
		assertTrue(out.contains("to/all x") && out.contains("from/" + T + "luci {"), out);
	}

	@Test
	void fileZona() throws Exception {
		avvia();
		pubblica("rpc/" + T + "luci", "x");
		assertTrue(zona().similar(new JSONObject(attendi("from/" + T + "luci"))));
	}

	@Test
	void stato() throws Exception {
		avvia();
		pubblica("to/all", "x");
		JSONObject atteso = zona();
		// The to/all answer is the zone file without sensM, whereas the rpc answer in fileZona
		// includes it.
		atteso.remove("sensM");
		assertTrue(atteso.similar(new JSONObject(attendi("from/" + T + "luci"))));
	}

	@Test
	void nuovaLuce() throws Exception {
		avvia();
		pubblica("to/" + T + "luci/new", LUCE_NUOVA);
		assertTrue(new JSONObject(LUCE_NUOVA).similar(new JSONObject(attendi("from/" + T + "luci/new"))));
		assertTrue(new JSONObject(LUCE_NUOVA).similar(zona().getJSONObject("lamp2")));
		pubblica("to/" + T + "luci/outs", "{}");
		assertEquals("{\"luci\":[\"OUT1\",\"OUT2\",\"OUT3\"]}", attendi("to/" + T + "scenari/luci"));

		String file = Files.readString(dir.resolve("CONF/zona.json"));
		// Same name in upper case on IN4/OUT4; this request is expected to be refused, with no
		// reply and the file unchanged.
		pubblica("to/" + T + "luci/new", LUCE_NUOVA.replace("bagno", "BAGNO").replace('3', '4'));
		nessuno("from/" + T + "luci/new");
		assertEquals(file, Files.readString(dir.resolve("CONF/zona.json")));
	}

	@Test
	void sensore() throws Exception {
		avvia();
		pubblica("to/" + T + "luci/sensore", "{\"sensM\":\"IN8\"}");
		assertEquals("{\"sensM\":\"IN8\"}", attendi("from/" + T + "luci/sensore"));
		assertEquals("IN8", zona().getString("sensM"));
		pubblica("from/" + T + "gpio/IN8", "{\"event\":1}");
		// The command payload has an unquoted key and is compared as an exact string.
		assertEquals("{cmd:1}", attendi("to/" + T + "gpio/OUT1"));
	}

	@Test
	void uscite() throws Exception {
		avvia();
		pubblica("to/" + T + "luci/outs", "{}");
		assertEquals("{\"luci\":[\"OUT1\",\"OUT2\"]}", attendi("to/" + T + "scenari/luci"));
	}

	@Test
	void spazzata() throws Exception {
		avvia();
		accendiOut1();
		// OUT1 is already on when IN0 fires. Five rounds of on commands to both outputs must take
		// over 3.5 seconds, then only OUT2 is turned off.
		pubblica("from/" + T + "gpio/IN0", "{\"event\":1}");
		long inizio = System.currentTimeMillis();
		for (int k = 0; k < 5; k++) {
			assertEquals("{cmd:1}", attendi("to/" + T + "gpio/OUT1"));
			assertEquals("{cmd:1}", attendi("to/" + T + "gpio/OUT2"));
		}
		assertTrue(System.currentTimeMillis() - inizio > 3500);
		assertEquals("{cmd:0}", attendi("to/" + T + "gpio/OUT2"));
		nessuno("to/" + T + "gpio/OUT1");
	}

	@Test
	void giorno() throws Exception {
		avvia();
		// At 300 on AN0 the IN0 event is ignored; at 100 it turns OUT1 on.
		pubblica("from/" + T + "arduino/AN0", "{\"event\":300}");
		pubblica("from/" + T + "gpio/IN0", "{\"event\":1}");
		nessuno("to/" + T + "gpio/OUT1");
		pubblica("from/" + T + "arduino/AN0", "{\"event\":100}");
		pubblica("from/" + T + "gpio/IN0", "{\"event\":1}");
		assertEquals("{cmd:1}", attendi("to/" + T + "gpio/OUT1"));
	}

	@Test
	void interruttore() throws Exception {
		avvia();
		pubblica("from/" + T + "gpio/IN1", "{\"event\":1}");
		assertEquals("{cmd:1}", attendi("to/" + T + "gpio/OUT1"));
		// Without this confirmation the second IN1 event would again send on instead of off.
		accendiOut1();
		pubblica("from/" + T + "gpio/IN1", "{\"event\":1}");
		assertEquals("{cmd:0}", attendi("to/" + T + "gpio/OUT1"));
	}

	@Test
	void conferma() throws Exception {
		avvia();
		accendiOut1();
		assertTrue(zona().getJSONObject("lamp0").getBoolean("stato"));
		// A message with event 0 must not change the stored state or produce a luce report.
		pubblica("from/" + T + "gpio/OUT1", "{\"status\":1,\"event\":0}");
		nessuno("from/" + T + "luci/luce");
		assertTrue(zona().getJSONObject("lamp0").getBoolean("stato"));
	}

	@Test
	void riconnessione() throws Exception {
		avvia();
		// Invalid JSON must not stop the program: it sends the outputs list again and still
		// answers to/all.
		pubblica("to/" + T + "luci/new", "non json");
		assertEquals("{\"luci\":[\"OUT1\",\"OUT2\"]}", attendi("to/" + T + "scenari/luci"));
		pubblica("to/all", "x");
		attendi("from/" + T + "luci");
	}
}
