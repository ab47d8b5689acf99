#!/bin/sh
# Starts the stand-ins in the background on 127.0.0.1: the Audible API and sign-in
# (AudibleStub.java, HTTPS) and the licence server (LicenseStub.java, HTTP), then prints the
# settings the program needs. Ports: API_PORT (8443), LICENSE_PORT (8480); logs, pids and the
# trust store go to STUB_DIR (<tmp>/jallavex-stubs).
set -e
cd "$(dirname "$0")"
API_PORT=${API_PORT:-8443}
LICENSE_PORT=${LICENSE_PORT:-8480}
STUB_DIR=${STUB_DIR:-${TMPDIR:-/tmp}/jallavex-stubs}
mkdir -p "$STUB_DIR"
rm -f "$STUB_DIR/audible.log" "$STUB_DIR/license.log"

nohup java AudibleStub.java "$API_PORT" products.json "$STUB_DIR" >"$STUB_DIR/audible.log" 2>&1 &
echo $! >"$STUB_DIR/audible.pid"
nohup java LicenseStub.java "$LICENSE_PORT" >"$STUB_DIR/license.log" 2>&1 &
echo $! >"$STUB_DIR/license.pid"

i=0
until grep -q listening "$STUB_DIR/audible.log" 2>/dev/null && grep -q listening "$STUB_DIR/license.log" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -gt 120 ]; then
        echo "The stand-ins did not start; see $STUB_DIR/audible.log and $STUB_DIR/license.log" >&2
        exit 1
    fi
    sleep 0.5
done

echo "Stand-ins running (stop: kill \$(cat $STUB_DIR/audible.pid) \$(cat $STUB_DIR/license.pid))"
echo "Trust store: $STUB_DIR/truststore.jks"
echo "-Djavax.net.ssl.trustStore=$STUB_DIR/truststore.jks -Djallavex.api=https://127.0.0.1:$API_PORT -Djallavex.server=http://127.0.0.1:$LICENSE_PORT"
