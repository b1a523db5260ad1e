#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-test-resources): makes the stand-in server's TLS key
# (target/stub-tls/server.p12, for shop.example) and a trust store that trusts its certificate alone
# (target/stub-tls/trust.p12), which the JVMs of the tests and the start command get by
# -Djavax.net.ssl.trustStore.
set -euo pipefail
d=target/stub-tls
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -dname CN=shop.example -ext SAN=dns:shop.example -validity 3650 \
  -storetype PKCS12 -keystore "$d/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias shop -keystore "$d/server.p12" -storepass changeit -file "$d/shop.crt"
keytool -importcert -noprompt -alias shop -file "$d/shop.crt" -storetype PKCS12 -keystore "$d/trust.p12" -storepass changeit
