/*
 * MQTT callback that routes each incoming message by topic. Zone-file requests and status polls
 * are answered from zona.json. The to/ topics add a light, change the sensor input sensM, or
 * resend the outputs list. Events on sensM start or restart the Esecutore timer unless the analog
 * reading set day mode. IN events toggle the matching light, and OUT events update its state,
 * rewrite zona.json and forward it. runningEsec is static and shared with Esecutore, which clears
 * it when its timer ends.
 */
package code;

import java.io.IOException;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscriber implements MqttCallback {
	
	private Luci luci;
	private Esecutore esec;
	static Boolean runningEsec;
	public String sensM;
	Boolean giorno = false; 
	
	
	public Subscriber(Luci luci, Esecutore esecutore, String sensM) {
		this.luci= luci;
		this.esec = esecutore;
		this.sensM = sensM;
		runningEsec = false;
	}
	
	
	
	
	
	@Override
	public void connectionLost(Throwable cause) {
		
		//Timestamp
		Date now_ = new Date();
		long c = 0;
		boolean cmpt = true;

		while (cmpt != false && c < 600000) {
			try {
				luci.startClient(esec, sensM);
				cmpt = false;
			} catch (MqttException e) {
				//ritenta per al massimo 10 min
				
				Date d = new Date();
				
				c = Math.abs(d.getTime() - now_.getTime());
			} catch (JSONException e) {
				//colpa mia quindi termino.
				// quindi non devo riprovare all'infinito.
				// quindi interrompo e basta.
				cmpt = false;
			}
		}
		
		if (c >= 600000)
			System.exit(1);
		
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage msg) 
			throws MqttException, JSONException, IOException {
		if (Luci.shouldPrint) System.out.println("[Luci] ricevuto " + topic + " " + msg);
		
		
		// These two topics are handled before parsing, so their payloads need not be JSON.
		if (topic.equals(Luci.getMqttTree("rpc/", "luci"))) {
			sendFile(Luci.getMqttTree("from/", "luci"));
			return;
		} 
		if (topic.equals("to/all")) {
			sendStatus(Luci.getMqttTree("from/", "luci"));
			return;
		}
		// Every other payload must be a JSON object, or JSONException propagates out of the
		// callback.
		JSONObject obj = new JSONObject (msg.toString());
		
		
		
		if (topic.equals(Luci.getMqttTree ("to", "luci/new") )) {
			JSONObject file = new JSONObject(Helper.leggiFile(Luci.FILE_ZONA));
			
			// A name already present, compared ignoring case, drops the request with no reply.
			String nome = obj.getString("nome");
			for (Luce temp : Luci.luciList) {
				if (temp.getNome().equalsIgnoreCase(nome)){
					return;
				}
			}
			
			// With lamp0 to lamp2 loaded, the new light becomes lamp3, keeping list position and
			// file key aligned.
			int k = Luci.luciList.size();
			file.put("lamp"+k, obj);
			Luci.luciList.add(new Luce(obj));
			
			Helper.scriviFile(file, Luci.FILE_ZONA);
			
			luci.sendMqttMessage(Luci.getMqttTree("from", "luci/new"), obj.toString());
		}
		
		else if (topic.equals(Luci.getMqttTree("to", "luci/sensore"))) {
			sensM =obj.getString("sensM");
			
			JSONObject file = new JSONObject(Helper.leggiFile(Luci.FILE_ZONA));
			
			file.put("sensM", sensM);
			
			Helper.scriviFile(file, Luci.FILE_ZONA);
			
			luci.sendMqttMessage(Luci.getMqttTree("from", "luci/sensore"), obj.toString());
		}
		else if (topic.equals(Luci.getMqttTree("to", "luci/outs"))) {
			sendOutsToScenari();
			return;
		}
		
		//Qua sono sicuro che c'e una luce che deve generare un evento			--> AZIONE
		
		else if (topic.equals(Luci.getMqttTree("from", "gpio/"+sensM))) {
			if (giorno)
				return;
			
			// Event 1 on the sensor input: a running sweep has its timer cancelled and a new one
			// started, which restarts the five seconds. Otherwise the lights already on are
			// recorded in Esecutore.giaAccese, so the off pass leaves them on.
			if (obj.has("event") && obj.getInt("event") == 1) {				
				//POST-STOP
				if (runningEsec==true) {
					Esecutore.timer.cancel();
					Esecutore.timer.purge();
				}
				else {
					//tengo traccia di quelle gia accese cosi poi non le spengo
					for (Luce temp : Luci.luciList) {
						if (temp.getStato()==true)
							Esecutore.giaAccese.add(temp);
					}
				}
				runningEsec=true;
				
				esec.run(runningEsec);
				}
		}
		//Comando accensione
		else if (topic.startsWith(Luci.getMqttTree("from", "gpio/IN"))) {
			// Takes the rest of the topic after the gpio/ prefix, for example IN3.
			String IN = topic.substring(Luci.getMqttTree("from", "gpio/").length());
			String cmd;
			
			for (int k = 0; k<Luci.luciList.size(); k++) {
				//assumo ho un qualcosa che ha stesso IN
				if (    Luci.luciList.get(k).getIN().equalsIgnoreCase(IN) &&
						obj.has("event") && 
						obj.getInt("event") == 1 ){
					
					// Toggles by sending the opposite of the stored state. The stored state
					// changes only when the OUT confirmation arrives below.
					if (Luci.luciList.get(k).getStato())
						cmd = "{cmd:0}";
					else 
						cmd = "{cmd:1}";
					
					luci.sendMqttMessage(Luci.getMqttTree("to", "gpio/"+Luci.luciList.get(k).getOUT()), cmd);
					
				} 
			}
		}
		//Luce per confermare lo stato
		else if (topic.startsWith(Luci.getMqttTree("from", "gpio/OUT"))) {

			// Messages carrying a status key are ignored.
			if (obj.has("status")) 
				return;	
			
			String OUT = topic.substring(Luci.getMqttTree("from", "gpio/").length());
			boolean stato;
			
			for (int k = 0; k<Luci.luciList.size(); k++) {
				//per ogni luce craeta nel file zona.json
				if (Luci.luciList.get(k).getOUT().equalsIgnoreCase(OUT) 
						&& obj.has("event")) {
					 // Event 1 means on; any other value means off.
					 stato = obj.getInt("event") == 1 ? true : false;
					 Luci.luciList.get(k).setStato(stato);		
					
					//Apportare modifiche sul file zona.json riguardo le luci sul suo funzionamento
					JSONObject j = new JSONObject(Helper.leggiFile(Luci.FILE_ZONA));
					JSONObject JO = new JSONObject();					
					JO.put("nome", Luci.luciList.get(k).getNome());
					JO.put("stato",Luci.luciList.get(k).getStato());
					JO.put("input",Luci.luciList.get(k).getIN());
					JO.put("output",Luci.luciList.get(k).getOUT());
					
					
					
					// Overwrites the entry whose key matches this list position with the rebuilt
					// light.
					j.put("lamp"+k, JO);
					
					
					Helper.scriviFile(j, Luci.FILE_ZONA);
					// The file is already written, so only stato and output are left to publish.
					JO.remove("input");
					JO.remove("nome");
					
					
					//invio solo stato e output della luce
					//quindi non devo sapere il nome ne di che stanza e assoc agli scenari
					
					
					luci.sendMqttMessage(Luci.getMqttTree("from", "luci/luce"), JO.toString());
					
				}
			}
				
		} 
		
		//messag dall'arduino
		else if (topic.startsWith(Luci.getMqttTree("from", "arduino/AN0"))) {
			if (obj.has("event")) {
				// Readings of 200 or more set day mode, which blocks sensor-triggered sweeps until
				// a lower reading arrives.
				giorno = obj.getInt("event") >= 200 ? true : false;
			}
		}
	
		
		else {
			System.err.println
			("[Luci] Impossibile: " + topic);
 		}
	}

	private void sendFile(String topic) throws MqttException, JSONException, IOException {
		JSONObject j = new JSONObject(Helper.leggiFile(Luci.FILE_ZONA));
		luci.sendMqttMessage(topic, j.toString());
	}
	
	private void sendStatus(String topic) throws MqttException, JSONException, IOException {
		JSONObject j = new JSONObject(Helper.leggiFile(Luci.FILE_ZONA));
		// Unlike sendFile, this leaves out the sensor input name.
		j.remove("sensM");
		luci.sendMqttMessage(topic, j.toString());
	}
	
	
	/**
	 * Publishes {"luci":[...]} holding each light's output in list order.
	 */
	public void sendOutsToScenari () throws JSONException, MqttException {
		JSONObject j = new JSONObject();
		JSONArray e = new JSONArray();
		
		for (Luce temp : Luci.luciList) 
			e.put(temp.getOUT());
		
		j.put("luci", e);
		
		luci.sendMqttMessage(Luci.getMqttTree("to", "scenari/luci"), j.toString());
	}

	

}
