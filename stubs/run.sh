#!/bin/bash
# Runs a command while server.py listens on 127.0.0.1:18080, with a new certificate and truststore.
cd "$(dirname "$0")/.."
rm -rf stubs/tls && mkdir -p stubs/tls target
openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=pastebin.com -addext subjectAltName=DNS:pastebin.com \
	-keyout stubs/tls/key.pem -out stubs/tls/cert.pem 2>/dev/null
keytool -importcert -noprompt -file stubs/tls/cert.pem -keystore stubs/tls/trust.p12 -storepass changeit >/dev/null
python3 stubs/server.py 18080 > target/server.log 2>&1 &
pid=$!
until (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null; do kill -0 $pid || exit 1; sleep 0.2; done
"$@"
rc=$?
kill $pid
exit $rc
