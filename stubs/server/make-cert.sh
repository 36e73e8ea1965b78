#!/usr/bin/env bash
# Makes, once, the certificate of the stand-in server (stubs/server) for all the host names it
# answers for, and a trust store holding it, in target/standin. Maven runs it before the tests.
set -euo pipefail
dir=target/standin
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:ipfs.sweb.ru,dns:images.example,dns:www.wikidata.org,dns:quiz-api.example,ip:127.0.0.1 \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit
