#!/usr/bin/env bash
# Compila y arranca el agente en la bandeja del sistema.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PUBLICA="${HOME}/.mibedex"
exec java --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  -Djavax.net.ssl.trustStore="$PUBLICA/servicio-confianza.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "target/classes:$(cat target/classpath.txt)" Tray.MenuDeBandeja
