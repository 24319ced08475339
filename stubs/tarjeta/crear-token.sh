#!/usr/bin/env bash
# Sustituto de la tarjeta inteligente: crea un token SoftHSM2 que hace las veces de la tarjeta
# del suscriptor y enlaza la librería de SoftHSM2 en la ruta del PKCS#11 que valida el agente.
# Uso: crear-token.sh DIR   (imprime en stdout solo la línea "export SOFTHSM2_CONF=...")
set -euo pipefail

ETIQUETA_TOKEN="TARJETA"
SO_PIN="1234"
PIN="1234"
PERSONA="JUAN PEREZ PEREZ"
IDENTIFICACION="CPF-01-0101-0101"
LIBRERIA_SOFTHSM="/usr/lib/softhsm/libsofthsm2.so"

if [ $# -ne 1 ]; then
    echo "Uso: $0 DIR" >&2
    exit 2
fi

# Todo lo que no sea la línea export va a stderr, así se puede usar con eval "$(...)".
exec 3>&1 1>&2

DIR="$(realpath -m "$1")"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"

# Se recrea desde cero en cada ejecución.
rm -rf "$DIR/tokens"
mkdir -p "$DIR/tokens"
cat > "$SOFTHSM2_CONF" <<EOF
directories.tokendir = $DIR/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
slots.mechanisms = ALL
library.reset_on_fork = false
EOF

# Misma regla que RequirementsValidator: solo amd64 (x86_64) usa la carpeta x64.
if [ "$(uname -m)" = "x86_64" ]; then
    RUTA_PKCS11="/usr/lib/x64-athena/libASEP11.so"
else
    RUTA_PKCS11="/usr/lib/x86-athena/libASEP11.so"
fi
mkdir -p "$(dirname "$RUTA_PKCS11")"
ln -sf "$LIBRERIA_SOFTHSM" "$RUTA_PKCS11"

softhsm2-util --init-token --free --label "$ETIQUETA_TOKEN" --so-pin "$SO_PIN" --pin "$PIN" >/dev/null

TEMPORAL="$(mktemp -d)"
trap 'rm -rf "$TEMPORAL"' EXIT

# escriba_objeto ARCHIVO_DER TIPO ID ETIQUETA
escriba_objeto() {
    pkcs11-tool --module "$LIBRERIA_SOFTHSM" --token-label "$ETIQUETA_TOKEN" --login --pin "$PIN" \
        --write-object "$1" --type "$2" --id "$3" --label "$4" ${5:-} >/dev/null
}

# cree_par ID ETIQUETA TEXTO_DEL_CN : llave privada, llave pública y certificado con el mismo CKA_ID.
cree_par() {
    local base="$TEMPORAL/$2"
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 1095 \
        -keyout "$base.key" -out "$base.crt" \
        -subj "/C=CR/O=PERSONA FISICA/serialNumber=$IDENTIFICACION/CN=$PERSONA ($3)" 2>/dev/null
    openssl pkey -in "$base.key" -outform DER -out "$base.key.der"
    openssl pkey -in "$base.key" -pubout -outform DER -out "$base.pub.der"
    openssl x509 -in "$base.crt" -outform DER -out "$base.crt.der"
    escriba_objeto "$base.key.der" privkey "$1" "$2" --usage-sign
    escriba_objeto "$base.pub.der" pubkey "$1" "$2" --usage-sign
    escriba_objeto "$base.crt.der" cert "$1" "$2"
}

cree_par 01 autenticacion AUTENTICACION
cree_par 02 firma FIRMA

# Certificado sobrante: sin llave al lado (p. ej. el de una CA).
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 1095 \
    -keyout "$TEMPORAL/ca.key" -out "$TEMPORAL/ca.crt" \
    -subj "/C=CR/O=CA DE PRUEBA/CN=CA SOBRANTE" 2>/dev/null
openssl x509 -in "$TEMPORAL/ca.crt" -outform DER -out "$TEMPORAL/ca.crt.der"
escriba_objeto "$TEMPORAL/ca.crt.der" cert 99 sobrante

echo "export SOFTHSM2_CONF=$SOFTHSM2_CONF" >&3
