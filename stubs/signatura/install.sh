#!/usr/bin/env bash
# Stand-in for installing Validata's SKAD Signatura: builds spki1jni.c into libspki1jni.so and puts it
# where Pki1.LocalIface loads it. Idempotent. Needs gcc, libssl-dev and a JDK (for jni.h).
set -euo pipefail
cd "$(dirname "$0")"
DEST=/opt/Validata/VDCSP/lib/amd64
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$DEST"
gcc -shared -fPIC -O2 -fvisibility=hidden -Wall -o "$DEST/libspki1jni.so.tmp" spki1jni.c \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -lcrypto
mv -f "$DEST/libspki1jni.so.tmp" "$DEST/libspki1jni.so"
echo "installed $DEST/libspki1jni.so"
