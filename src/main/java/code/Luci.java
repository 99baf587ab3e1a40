/*
 * Entry point and MQTT link of the light controller. main loads each lampN entry of zona.json into
 * the static luciList, starting at lamp0, and then builds a Luci. That constructor reads the
 * broker and topic root from conf.json and lists the topics to subscribe to. startClient sets TLS
 * connect options, installs a Subscriber as callback, connects, subscribes and announces the light
 * outputs. Static fields are shared by all instances, so a later constructor replaces brokerUrl
 * and topicsSub, while the topic root is set only once per process.
 */
package code;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class Luci {

	/**
	 * Order matches the lampN keys: Subscriber rewrites zona.json entry lamp k from list position
	 * k.
	 */
	public static ArrayList<Luce> luciList;
	
	public static boolean shouldPrint = false;
	private static String brokerUrl;
	private static ArrayList<String> topicsSub;
	/**
	 * Fixed for the life of this instance, so a reconnect through startClient reuses the same
	 * client id and its session.
	 */
	private String clientId = Long.toString(new Date().getTime()) + "-luci";
	private String mqttDomain;
	private String mqttSubdomain;
	private static String mqttTree;
	

	
	public static final String CONF_FOLDER = "../CONF/";

	private static final String FILE_CONF = CONF_FOLDER+"conf.json";
	static final String FILE_ZONA = CONF_FOLDER+"zona.json";
	
	public MqttClient mqttClient;

	
	
	public Luci () throws JSONException, IOException, MqttException {
		JSONObject conf = new JSONObject(Helper.leggiFile(FILE_CONF));

		brokerUrl = conf.getString("protocol") +   "://" + conf.getString("broker") + ":" + conf.getInt("port");  
		
		
		mqttDomain = conf.getString("mqttDomain");
    	mqttSubdomain = conf.getString("mqttSubdomain");
    	
    	// Must run after both domain fields are set and before the getMqttTree calls below, which
    	// would otherwise insert "null" into every topic.
    	makeMqttTree();
    							 
    	topicsSub = new ArrayList<String>();
    	
    	topicsSub.add(
    			"to/all"
    			);
    	
    	//richiesta del contenuto di zona.json
    	topicsSub.add(
    			getMqttTree("rpc/", "luci")
    			);
    	
    	
    	
    	// Only checks that zona.json parses; a malformed file throws JSONException and aborts the
    	// constructor.
    	new JSONObject(Helper.leggiFile(FILE_ZONA));
    	
    	//iscrizione da mando gpio/# roba che luci comanda su IN 
    	topicsSub.add(
    			getMqttTree("from/", "gpio/#")
    			);
    	
    	topicsSub.add(
    	
    			getMqttTree("to/", "luci/#")
    			);
    	
    	{
    		topicsSub.add(
    				//sensrore A0
    				getMqttTree("from/", "arduino/AN0")
    				);
    	}
    	
		mqttClient = new MqttClient ( 
    			brokerUrl, 
    			clientId, 
    			new MemoryPersistence()		);
    	return;
	}
	/**
	 * Builds "domain/subdomain/" once; later instances keep the first value even if conf.json
	 * differs.
	 */
	private void makeMqttTree() {
		//Se esiste allora ritorna immediatamente
    	if (mqttTree != null) return;
    	
    	mqttTree = mqttDomain + "/" + mqttSubdomain + "/";
    }
	
	/**
	 * Adds a slash after pref if it is missing and drops one leading slash from topic. So ("to",
	 * "gpio/OUT1") and ("to/", "/gpio/OUT1") both give "to/" + root + "gpio/OUT1".
	 */
	public static String getMqttTree(String pref, String topic) {
		return (pref.endsWith("/") ? pref : (pref + "/")) + mqttTree + (topic.startsWith("/") ? topic.substring(1) : topic);
	}
	
	public static void main(String[] args) throws JSONException, IOException, MqttException {
		// Any command-line argument turns on shouldPrint.
		if(args.length > 0) {
			shouldPrint = true;
		}
		System.out.println("luci started");
	      
		// Must exist before startSystem fills it and before Subscriber reads it.
		luciList = new ArrayList<Luce>();
		Luci.startSystem();
	}
	
	/**
	 * Index k counts up from 0 and stops at the first missing key, so lamp0, lamp1 and lamp3 load
	 * only the first two. sensM names the input whose events start Esecutore.
	 */
	private static void startSystem() throws JSONException, IOException, MqttException {
		JSONObject j = new JSONObject(Helper.leggiFile(FILE_ZONA));
		
		String sensM = j.getString("sensM");
		
		int k = 0;
		
		// carica le luci lamp0, lamp1, ... da zona.json
		while (j.has("lamp"+k)) {
			JSONObject obj = j.getJSONObject("lamp"+k);
			
			String output = obj.getString("output");
			String input = obj.getString("input");
			boolean stato = obj.getBoolean("stato");
			String nome = obj.getString("nome");
			
			Luce l = new Luce(output, input, stato, nome);
			luciList.add(l);
			k++;
		}
		
		// This is the Luci that Esecutore keeps, since istanziatore creates its instance on the
		// first call only.
		Luci luci = new Luci();
		luci.startClient(Esecutore.istanziatore(luci), sensM);
		
		
	}
	
	/**
	 * Sends the payload as the bytes of the platform default charset, with Paho's default message
	 * settings.
	 */
	public void sendMqttMessage(String topic, String msg) throws MqttException {
    	if (shouldPrint) System.out.println("[Luci] inviato " + topic + " " + msg);
    	mqttClient.getTopic(topic).publish(new MqttMessage(msg.getBytes()));
    }
	
	
	
	public void startClient(Esecutore esecutore, String sensM) throws MqttException, JSONException {
		
		String ca = "";
		String client = "";
		String key = "";
		
		
		MqttConnectOptions connectOpts = new MqttConnectOptions();
		connectOpts.setCleanSession(false);	
		
		
		// Only a broker URL containing this one host name gets certificate paths and credentials.
		// Any other URL ends the process with status 1.
		if (brokerUrl.contains("luci.local")) {
			ca = "../certificates/beaglebone/caGruppo2.crt";
			client = "../certificates/beaglebone/clientGruppo2.crt";
			key = "../certificates/beaglebone/clientGruppo2.key";
			
			connectOpts.setUserName("gruppo2");
			connectOpts.setPassword("MQTT_PASSWORD".toCharArray());
		}
		
		else {
			System.out.println("Unknown broken url " + brokerUrl);
			System.exit(1);
		}
		
		connectOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		
		// If building the TLS factory throws, the error is printed and connect goes ahead without
		// this socket factory.
		try {
			connectOpts.setSocketFactory(getSocketFactory(ca, client, key, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Subscriber sub = new Subscriber(this, esecutore, sensM);
		// The callback is set before connect, so messages arriving right after subscribing are
		// handled.
		mqttClient.setCallback(sub);
		
		mqttClient.connect(connectOpts);
		
		for (String topic : topicsSub) {
			mqttClient.subscribe(topic);
		}
		
		// Runs after the subscriptions, so the outputs list is published on each start and each
		// reconnect.
		sub.sendOutsToScenari();
		
	}


	
	/**
	 * Builds a TLSv1.2 context that trusts only the given CA certificate and presents the client
	 * certificate and key. The PEM key is decrypted with password when it is encrypted.
	 */
	@SuppressWarnings("deprecation")
	private static SSLSocketFactory getSocketFactory(
			final String caCrt, final String crt, final String key, 
			final String password) throws Exception {
		
		Security.addProvider(new BouncyCastleProvider());
		
		X509Certificate caCert = null;
		FileInputStream fis = new FileInputStream(caCrt);
		BufferedInputStream bis = new BufferedInputStream(fis);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		// Each pass parses one certificate, so a file with several keeps only the last.
		while (bis.available () > 0) {
			caCert = (X509Certificate) cf.generateCertificate (bis);
		}
		
		
		bis = new BufferedInputStream (new FileInputStream(crt));
		X509Certificate cert = null;
		while (bis.available() > 0) {
			cert = (X509Certificate) cf.generateCertificate(bis);
		}
		
		
		
		PEMParser pemParser = new PEMParser(new FileReader(key));
		Object object = pemParser.readObject();
		PEMDecryptorProvider decProv = 
				new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
		JcaPEMKeyConverter conve = new JcaPEMKeyConverter().setProvider("BC");
		KeyPair key2;
		if (object instanceof PEMEncryptedKeyPair) {
			key2 = conve.getKeyPair(
					((PEMEncryptedKeyPair) object).decryptKeyPair(decProv));
		} else {
			// An unencrypted key must parse as a PEMKeyPair; any other PEM object makes this cast
			// throw ClassCastException.
			key2 = conve.getKeyPair((PEMKeyPair) object);
		}
		pemParser.close();
		
		KeyStore caKS = KeyStore.getInstance(KeyStore.getDefaultType());
		caKS.load(null, null);
		caKS.setCertificateEntry("ca-certificate", caCert);
		
		TrustManagerFactory tmfact = TrustManagerFactory.getInstance("X509");
		tmfact.init(caKS);
		
		KeyStore clientKS = KeyStore.getInstance(KeyStore.getDefaultType());
		clientKS.load(null, null);
		
		clientKS.setCertificateEntry("certificate", cert);
		clientKS.setKeyEntry(
				"private-key", key2.getPrivate(),
				password.toCharArray(), new Certificate [] {cert});
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(clientKS, password.toCharArray());
		
		SSLContext sSLContext = SSLContext.getInstance("TLSv1.2");
		sSLContext.init(kmf.getKeyManagers(), tmfact.getTrustManagers(), null);
		
		return sSLContext .getSocketFactory ();
	}
	
	
}
