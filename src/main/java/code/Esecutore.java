/*
 * Drives a timed sweep over every light. Each call to run makes a new Timer that fires
 * AccendiTutto at once and then every second. For five ticks it publishes an on command to each
 * light's output topic. On the sixth tick it sends off to each light not in the shared list
 * giaAccese, then clears giaAccese, cancels the timer and resets Subscriber.runningEsec. Subscriber
 * fills giaAccese with the lights already on, so those stay on. istanziatore keeps only the first
 * Luci passed.
 */
package code;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;

public class Esecutore {
	private final Luci luci;
	
	static Timer timer;
	public Boolean running;
	private static Esecutore istanza = null;
	static ArrayList<Luce> giaAccese = new ArrayList<Luce>();
	
	// PUNTATORE A LUCI UNIVOCO.
	// CHIAMATO DA MAIN UNA VOLTA SOLA. FACTORY.
	private Esecutore (Luci l) throws IOException, JSONException {
		this.luci = l;
	}
	
	public static Esecutore istanziatore (Luci l) throws IOException, JSONException {
		if (istanza == null)
			istanza = new Esecutore (l);
		return istanza;
		
	}
	
	
	
	class AccendiTutto extends TimerTask {
		/**
		 * With 5 and a one-second period, on commands go out at 0 to 4 seconds and the off pass
		 * runs at 5 seconds.
		 */
		int durata = 5;
		ArrayList<Luce> giaAccese;
		
		public AccendiTutto(ArrayList<Luce> giaAccese) {
			this.giaAccese=giaAccese;
		}
		@Override
		public void run() {
			
			if (durata>0) {
				String cmd = "{cmd:1}";
				for (Luce temp : Luci.luciList) {
					try {
						luci.sendMqttMessage(Luci.getMqttTree("to",
								"gpio/"+temp.getOUT()),
								cmd);
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
				
				durata--;
				
			} else {
				String cmd = "{cmd:0}";
				
				for (Luce temp : Luci.luciList) {
					if (giaAccese.contains(temp)) {
						continue;
					} else {
						
						temp.setStato(false);
						try {
							luci.sendMqttMessage(Luci.getMqttTree("to",
									"gpio/"+temp.getOUT()),
									cmd);
						} catch (MqttException e) {
							e.printStackTrace();
						}
					}
				}
				giaAccese.clear();
				//spegnmento 
                timer.cancel();
                timer.purge();
                Subscriber.runningEsec = false;
			}
		}
	}
	public void run(Boolean run) {
		 timer = new Timer();
		AccendiTutto a = new AccendiTutto(giaAccese);
		
		running = run;
		
		timer.schedule(a, 0, 1*1000);
	}
		
	
}
