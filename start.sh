#!/usr/bin/env bash
# Builds the password safe and starts it in MicroEmulator's window, with the JSR-75 file API, the hosts
# setting of stubs/hosts and the stand-ins of stubs/: the update server (UPDATE_VERSION, default
# 2.12) and, when PEER_PASSWORD is set, the desktop peer (PEER_ARGS are passed on to it).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DincludeScope=runtime
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
python3 stubs/update_server.py --version "${UPDATE_VERSION:-2.12}" &
pids+=($!)
if [ -n "${PEER_PASSWORD:-}" ]; then
  python3 stubs/sync_peer.py --password "$PEER_PASSWORD" --catalog "${PEER_CATALOG:-target/desktop.xml}" ${PEER_ARGS:-} &
  pids+=($!)
fi
java -Djdk.net.hosts.file=stubs/hosts -Dfile.encoding=UTF-8 -cp "target/classes:$(cat target/cp.txt)" \
  org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem de.elsato.safe.Safe
