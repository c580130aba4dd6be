#!/usr/bin/env bash
# Starts the app as README "Start" says: the live stream stand-in (stubs/) on 127.0.0.1:8000 and
# an HTTP server for the remote track files on 127.0.0.1:8089, then each screen under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/ShoutcastStandIn.java 8000 > target/stand-in.log 2>&1 &
stand_in=$!
python3 -m http.server 8089 --bind 127.0.0.1 --directory src/main/assets > target/files.log 2>&1 &
files=$!
trap 'kill $stand_in $files 2>/dev/null' EXIT
sleep 2
mvn -q -B surefire:test -Dtest=StartApp -DtrimStackTrace=false
