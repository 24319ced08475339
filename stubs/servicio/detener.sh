#!/usr/bin/env bash
# Sustituto (stand-in) del hub y de la API REST del servicio de firma: un reemplazo simple para
# probar el agente en esta máquina; no es el servicio real.
#
# Detiene el servicio que arrancó iniciar.sh (el PID guardado en el directorio de trabajo).
set -euo pipefail

AQUI="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TRABAJO="${DIRECTORIO_DE_TRABAJO:-$AQUI/trabajo}"
PID_ARCHIVO="$TRABAJO/servicio.pid"

if [ ! -f "$PID_ARCHIVO" ]; then
	echo "No hay un servicio iniciado (no existe $PID_ARCHIVO)."
	exit 0
fi
PID="$(cat "$PID_ARCHIVO")"
if kill -0 "$PID" 2>/dev/null; then
	kill "$PID"
	for _ in $(seq 1 25); do
		kill -0 "$PID" 2>/dev/null || break
		sleep 0.2
	done
	if kill -0 "$PID" 2>/dev/null; then
		kill -9 "$PID"
	fi
	echo "Servicio detenido (PID $PID)."
else
	echo "El servicio (PID $PID) ya no estaba corriendo."
fi
rm -f "$PID_ARCHIVO"
