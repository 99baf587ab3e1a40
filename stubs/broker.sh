#!/usr/bin/env bash
# Stand-in for the board's broker: makes, when missing, the CA, the server certificate for
# luci.local, the client certificate and key and the password file in certificates/beaglebone/,
# then runs the real Mosquitto with stubs/mosquitto.conf in the foreground.
set -euo pipefail
cd "$(dirname "$0")/.."
d=certificates/beaglebone
mkdir -p $d
if [ ! -f $d/passwd ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=luci-ca -keyout $d/ca.key -out $d/caGruppo2.crt
	openssl genrsa -traditional -out $d/server.key 2048
	openssl req -new -key $d/server.key -subj /CN=luci.local |
		openssl x509 -req -CA $d/caGruppo2.crt -CAkey $d/ca.key -CAcreateserial -days 3650 \
			-extfile <(echo subjectAltName=DNS:luci.local) -out $d/server.crt
	openssl genrsa -traditional -out $d/clientGruppo2.key 2048
	openssl req -new -key $d/clientGruppo2.key -subj /CN=gruppo2 |
		openssl x509 -req -CA $d/caGruppo2.crt -CAkey $d/ca.key -CAcreateserial -days 3650 -out $d/clientGruppo2.crt
	mosquitto_passwd -c -b $d/passwd gruppo2 MQTT_PASSWORD
	chmod 644 $d/*
fi
exec mosquitto -c stubs/mosquitto.conf
