#!/usr/bin/env bash
# Sustituto (stand-in) del hub y de la API REST del servicio de firma: un reemplazo simple para
# probar el agente en esta máquina; no es el servicio real.
#
# Uso: iniciar.sh [--primer-plano] [--conservar-certificado]
#   Crea un certificado autofirmado para localhost, lo publica en el directorio público del agente
#   (servicio.cer y servicio-confianza.p12, clave changeit), compila y arranca el servicio.
# Variables: DIRECTORIO_PUBLICO (por defecto ~/.mibedex), DIRECTORIO_DE_TRABAJO (por defecto ./trabajo),
#   PUERTO_HTTPS (8443, hub y API REST), PUERTO_PRUEBAS (8081, interfaz de pruebas),
#   TAMANO_MAXIMO_MB (5), VIGENCIA_TOKEN_SEGUNDOS (3600).
set -euo pipefail

AQUI="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PUBLICO="${DIRECTORIO_PUBLICO:-$HOME/.mibedex}"
TRABAJO="${DIRECTORIO_DE_TRABAJO:-$AQUI/trabajo}"
export PUERTO_HTTPS="${PUERTO_HTTPS:-8443}"
export PUERTO_PRUEBAS="${PUERTO_PRUEBAS:-8081}"
CLAVE=changeit

PRIMER_PLANO=no
CONSERVAR=no
for opcion in "$@"; do
	case "$opcion" in
		--primer-plano) PRIMER_PLANO=si ;;
		--conservar-certificado) CONSERVAR=si ;;
		-h|--help) sed -n '2,11p' "$0"; exit 0 ;;
		*) echo "Opción desconocida: $opcion (use --primer-plano o --conservar-certificado)" >&2; exit 2 ;;
	esac
done

for herramienta in java javac keytool; do
	command -v "$herramienta" >/dev/null || { echo "Falta $herramienta (se necesita un JDK 17)." >&2; exit 1; }
done

GSON="$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"
if [ ! -f "$GSON" ]; then
	GSON="$(ls "$HOME"/.m2/repository/com/google/code/gson/gson/*/gson-*.jar 2>/dev/null | grep -v -e sources -e javadoc | sort -V | tail -n 1 || true)"
fi
if [ -z "$GSON" ] || [ ! -f "$GSON" ]; then
	echo "No se encontró el jar de gson en ~/.m2/repository/com/google/code/gson/gson/." >&2
	echo "Descárguelo con: mvn dependency:get -Dartifact=com.google.code.gson:gson:2.10.1" >&2
	exit 1
fi

mkdir -p "$TRABAJO" "$PUBLICO"
PID_ARCHIVO="$TRABAJO/servicio.pid"
BITACORA="$TRABAJO/servicio.log"
if [ -f "$PID_ARCHIVO" ] && kill -0 "$(cat "$PID_ARCHIVO")" 2>/dev/null; then
	echo "El servicio ya está corriendo (PID $(cat "$PID_ARCHIVO")); deténgalo con $AQUI/detener.sh" >&2
	exit 1
fi

# Certificado autofirmado para localhost.
ALMACEN="$TRABAJO/servicio-llaves.p12"
if [ "$CONSERVAR" = no ] || [ ! -f "$ALMACEN" ]; then
	rm -f "$ALMACEN"
	keytool -genkeypair -alias servicio -keyalg RSA -keysize 2048 -validity 30 \
		-dname "CN=localhost, OU=Servicio sustituto, O=Pruebas, C=CR" -ext SAN=dns:localhost,ip:127.0.0.1 \
		-keystore "$ALMACEN" -storetype PKCS12 -storepass "$CLAVE" -keypass "$CLAVE" >/dev/null 2>&1
fi
keytool -exportcert -alias servicio -keystore "$ALMACEN" -storetype PKCS12 -storepass "$CLAVE" \
	-file "$PUBLICO/servicio.cer" >/dev/null 2>&1
rm -f "$PUBLICO/servicio-confianza.p12"
keytool -importcert -noprompt -alias servicio -file "$PUBLICO/servicio.cer" \
	-keystore "$PUBLICO/servicio-confianza.p12" -storetype PKCS12 -storepass "$CLAVE" >/dev/null 2>&1
echo "Certificado: $PUBLICO/servicio.cer; almacén de confianza: $PUBLICO/servicio-confianza.p12 (clave $CLAVE)"

# Compilación.
CLASES="$TRABAJO/clases"
rm -rf "$CLASES"
mkdir -p "$CLASES"
javac -encoding UTF-8 -cp "$GSON" -d "$CLASES" "$AQUI"/src/*.java

export ALMACEN_DE_LLAVES="$ALMACEN" CLAVE_DEL_ALMACEN="$CLAVE"
COMANDO=(java -Djava.awt.headless=true -cp "$CLASES:$GSON" Servicio)
if [ "$PRIMER_PLANO" = si ]; then
	exec "${COMANDO[@]}"
fi

nohup "${COMANDO[@]}" >"$BITACORA" 2>&1 &
PID=$!
echo "$PID" >"$PID_ARCHIVO"
for _ in $(seq 1 50); do
	if grep -q "escuchando" "$BITACORA" 2>/dev/null; then
		echo "Servicio sustituto iniciado: PID $PID, bitácora $BITACORA"
		echo "  hub y API REST:      https://localhost:$PUERTO_HTTPS/"
		echo "  interfaz de pruebas: http://localhost:$PUERTO_PRUEBAS/prueba/"
		exit 0
	fi
	if ! kill -0 "$PID" 2>/dev/null; then
		break
	fi
	sleep 0.2
done
echo "El servicio no arrancó; bitácora $BITACORA:" >&2
tail -n 20 "$BITACORA" >&2
kill "$PID" 2>/dev/null || true
rm -f "$PID_ARCHIVO"
exit 1
