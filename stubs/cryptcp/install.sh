#!/usr/bin/env bash
# Installs the cryptcp stand-in (see ./cryptcp) as /usr/local/bin/cryptcp, the path the shell's
# setting cabinet.cryptcp names, and makes its certificate store. Safe to run again.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if ! dpkg -s libengine-gost-openssl >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq libengine-gost-openssl
fi
install -D -m 755 "$here/cryptcp" /usr/local/bin/cryptcp
mkdir -p "${CRYPTCP_STORE:-/var/opt/cryptcp-stub/store}"
