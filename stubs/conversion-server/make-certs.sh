#!/bin/bash
# Replaces the certificates of the Qetcher conversion service, which cannot be had here: makes a
# test CA, server.p12 (CN=localhost, signed by the CA), client.p12 (alias client, signed by the CA),
# ca.pem (the PEM trust store) and truststore.p12 (PKCS12 trust store with the CA), all passwords
# "changeit". Does nothing when the files exist.
set -euo pipefail
dir="${1:?usage: make-certs.sh <dir>}"
mkdir -p "$dir"
cd "$dir"
if [ -f server.p12 ] && [ -f client.p12 ] && [ -f ca.pem ] && [ -f truststore.p12 ]; then
	exit 0
fi
rm -f server.p12 client.p12 ca.pem truststore.p12
password=changeit
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Conversion Server Test CA" \
	-addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign \
	-keyout "$tmp/ca.key" -out "$tmp/ca.pem" 2>/dev/null

sign() {
	local name=$1 subject=$2 extensions=$3
	openssl req -newkey rsa:2048 -nodes -subj "$subject" -keyout "$tmp/$name.key" -out "$tmp/$name.csr" 2>/dev/null
	printf '%s\n' "$extensions" > "$tmp/$name.ext"
	openssl x509 -req -days 3650 -in "$tmp/$name.csr" -CA "$tmp/ca.pem" -CAkey "$tmp/ca.key" -CAcreateserial \
		-extfile "$tmp/$name.ext" -out "$tmp/$name.pem" 2>/dev/null
	openssl pkcs12 -export -name "$name" -inkey "$tmp/$name.key" -in "$tmp/$name.pem" -certfile "$tmp/ca.pem" \
		-passout "pass:$password" -out "$name.p12"
}
sign server "/CN=localhost" "subjectAltName=DNS:localhost,IP:127.0.0.1
extendedKeyUsage=serverAuth"
sign client "/CN=client" "extendedKeyUsage=clientAuth"

keytool -importcert -noprompt -alias ca -file "$tmp/ca.pem" -keystore truststore.p12 -storetype PKCS12 \
	-storepass "$password" >/dev/null 2>&1
cp "$tmp/ca.pem" ca.pem
