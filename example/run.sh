#!/usr/bin/env bash
# Starts the stub ad server (stubs/adserver) on a free port of 127.0.0.1, runs the banner example
# against it under Robolectric, prints what the stub server was asked, and stops it.
# Extra arguments go to Maven, e.g. example/run.sh -o
set -euo pipefail
cd "$(dirname "$0")/.."

log=$(mktemp)
java stubs/adserver/com/syrodex/stub/StubAdServer.java "${PORT:-0}" stubs/adserver/ads >"$log" 2>&1 &
stub=$!
trap 'kill "$stub" 2>/dev/null || true; rm -f "$log"' EXIT

for _ in $(seq 1 300); do
    grep -q '^StubAdServer at ' "$log" && break
    kill -0 "$stub" 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.1
done
server=$(sed -n 's/^StubAdServer at \([^ ]*\) .*/\1/p' "$log")
[ -n "$server" ] || { echo "stub ad server did not start"; cat "$log"; exit 1; }

status=0
mvn -B -q -Dstyle.color=never -Pexample test -Drfm.server="$server" "$@" || status=$?
echo "--- stub ad server:"
cat "$log"
exit "$status"
