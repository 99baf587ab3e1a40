/*
 * Holds one light's output and input names, display name and on/off state. Subscriber and
 * Esecutore read and update these objects through Luci.luciList.
 */
package code;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Luce {
	
	private boolean stato;
	private String IN, OUT, nome;
	
	public Luce(String OUT, String IN, boolean stato, String nome) throws JSONException, IOException {
		this.setIN(IN);
		this.setOUT(OUT);
		this.setNome(nome);
		this.setStato(stato);
	} 
	
	/**
	 * Reads the keys output, input, stato and nome. Output goes first, matching the main
	 * constructor's order. A missing key or wrong type throws JSONException.
	 */
	public Luce(JSONObject obj) throws JSONException, IOException {
		this(
			obj.getString("output"), obj.getString("input"), obj.getBoolean("stato"), obj.getString("nome"));
		
	}
	
	public boolean getStato() {
		return stato;
	}

	public void setStato(boolean stato) {
		this.stato = stato;
	}

	public String getIN() {
		return IN;
	}

	public void setIN(String iN) {
		IN = iN;
	}

	public String getOUT() {
		return OUT;
	}

	public void setOUT(String oUT) {
		OUT = oUT;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
	

}
