#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (for every host name in stubs/server/hosts)
# and a trust store holding it, which the tests' JVM trusts through -Djavax.net.ssl.trustStore.
set -euo pipefail
OUT=$1/stub-server; HOSTS=$(dirname "$0")/hosts
[ -f "$OUT/truststore.p12" ] && [ "$OUT/truststore.p12" -nt "$HOSTS" ] && exit 0
rm -rf "$OUT"; mkdir -p "$OUT"
SAN=$(awk '$1=="127.0.0.1"{for(i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' "$HOSTS")
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext "san=$SAN" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias server -file "$OUT/server.cer" -keystore "$OUT/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
