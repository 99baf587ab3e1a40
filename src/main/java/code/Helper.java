/*
 * Static helpers for the rest of the program: reading a stream or file into a string, writing text
 * line by line, and writing JSON with a line break after each comma. Appending reads the whole
 * file and rewrites it. checkJSON tests whether a string parses as a JSON object, and
 * timeDifference gives the seconds between two times.
 */
package code;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.temporal.Temporal;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
	
	public static boolean compareText(String is, String expected) {
		return is.compareToIgnoreCase(expected) == 0;
	}
	
	/**
	 * Each byte read becomes one char of the same value, with no charset decoding. A read error
	 * stops the loop and returns what was read so far.
	 */
	public static String readBody(InputStream inputS) {
		StringBuffer buf = new StringBuffer();
		
		try {
			int k;
			while ((k = inputS.read()) != -1) {
				buf.append(Character.toString ((char) k));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buf.toString();
	}
	
	
	public static boolean checkJSON(String json) {
		if (!json.startsWith("{") || !json.endsWith("}")) return false;
		
		try {
			//controllo il syntax usando il parsing
			new JSONObject(json);
		} catch (JSONException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each line gets a trailing newline, so a file with lines a and b gives "a\nb\n". A missing
	 * file prints its stack trace and returns an empty string.
	 */
	public static String leggiFile(String filename) throws IOException {
		BufferedReader br = null;
		StringBuffer a =  new StringBuffer();
		try {
			String l;
			br = new BufferedReader (new FileReader(filename));
			
			
			while ((l=br.readLine()) != null)
				a.append(l).append("\n");
			
			
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if (br != null) 
				br.close();
		}
		return a.toString();
	}


	/**
	 * Writes each piece followed by the platform line separator. split drops trailing empty
	 * strings, so a final "\n" in content adds no extra empty line.
	 */
	public static synchronized void scriviFile(String content, String filename) throws IOException {
		BufferedWriter wr = new BufferedWriter (new FileWriter(filename));
		
		String[] ln = content.split("\n");
		
		for (String l : ln) {
			wr.write(l);
			wr.newLine();
		}
		wr.close();
	}
	
	public static synchronized void scriviFile(JSONObject JO, String filename) throws IOException {
		
		scriviFile(convertiJSON(JO), filename);
	}
	
	/**
	 * Splits on every comma of the compact form and adds ",\n" after all but the last piece, so
	 * {"a":1,"b":2} becomes {"a":1,\n"b":2}. A comma inside a string value is put back with no
	 * new line, so the string stays on one line.
	 */
	private static String convertiJSON(JSONObject JSON) throws IOException {
		//andiamo a capo dopo ogni virgola fuori dalle stringhe
		String[] ln = JSON.toString().split(",");
		
		int u = 1;
		boolean stringa = false;
		StringBuffer app = new StringBuffer();
		
		for (String l : ln) {
			//un numero dispari di virgolette non precedute da \ apre o chiude una stringa
			stringa ^= l.replace("\\\\", "").replace("\\\"", "").chars().filter(ch -> ch == '"').count() % 2 == 1;
			if (! (ln.length == u)) {
				app.append(l).append(stringa ? "," : ",\n");
				u++;
			} else
				app.append(l);
		}
		return app.toString();
	}


	/**
	 * leggiFile already ends each line with "\n", so the extra "\n" leaves an empty line. A file
	 * holding x plus content c is rewritten as x, an empty line, then c.
	 */
	public static void appendiFile(String content, String filename) throws IOException {
		
		String a = leggiFile(filename);
		
		
		StringBuffer b = new StringBuffer();
		
		if (a != null && !a.trim().equals("")) {
			b.append(a).append("\n");
		}
		b.append(content);
		
		scriviFile(b.toString(), filename);
	}


	public static void appendiFile(JSONObject JO, String filename, boolean indent) throws IOException {
		appendiFile(indent ? convertiJSON(JO) : JO.toString(), filename);
	}
	
	
	public static void appendiFile(JSONObject JO, String filename) throws IOException {
		appendiFile(JO, filename, true);
	}
	
	/**
	 * Keeps only the seconds field of the Duration, which is positive when t2 is after t1.
	 */
	public static long timeDifference(Temporal t1, Temporal t2) {
		Duration a = Duration.between(t1, t2);
		return a.getSeconds();
	}
}
