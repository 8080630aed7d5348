#!/bin/bash
# Starts the signing service stand-in (SigningServer.java) on 127.0.0.1:PORT (default 8443).
set -euo pipefail
cd "$(dirname "$0")/../.."
[ -f target/lib/javax.json-1.1.4.jar ] || mvn -q -B package -DskipTests
stubs/make-keys.sh
exec java -cp target/lib/javax.json-1.1.4.jar stubs/signing-server/SigningServer.java "${1:-8443}" \
  stubs/signing-server/jobs target/stubs target/stubs/server.p12 changeit
