#!/usr/bin/env bash
# Test key store for the libspki1jni.so stand-in (stands in for a Signatura registry profile):
#   make-profile.sh <profiles dir> <name> <subject CN> [PIN]
# makes <dir>/<name>/key.pem (RSA key, encrypted with the PIN if given), cert.pem (self-signed
# certificate, O=<name>) and certs/, then exchanges certificates with every other profile in <dir>,
# so that each profile can encrypt for the others and check their signatures.
set -euo pipefail
ROOT=$1 NAME=$2 CN=$3 PIN=${4:-}
P="$ROOT/$NAME"
mkdir -p "$P/certs"
if [ -n "$PIN" ]; then ENC=(-passout "pass:$PIN"); else ENC=(-noenc); fi
openssl req -x509 -newkey rsa:2048 "${ENC[@]}" -keyout "$P/key.pem" -out "$P/cert.pem" -days 365 \
    -subj "/CN=$CN/O=$NAME" -addext "keyUsage=digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment" \
    -utf8 2>/dev/null
for other in "$ROOT"/*/; do
    other=${other%/}
    [ "$other" = "$P" ] || [ ! -f "$other/cert.pem" ] && continue
    cp "$other/cert.pem" "$P/certs/$(basename "$other").pem"
    cp "$P/cert.pem" "$other/certs/$NAME.pem"
done
echo "profile $NAME in $P"
