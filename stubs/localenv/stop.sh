#!/usr/bin/env bash
# Local environment, stop: ends the launcher started by stubs/localenv/start.sh (it stops ZooKeeper, HDFS, Kudu,
# Kafka and the stand-ins). MariaDB, started by stubs/mariadb-start.sh, keeps running.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
STATE=${LOCALENV_DIR:-$ROOT/local}
PIDFILE="$STATE/localenv.pid"
if [ ! -f "$PIDFILE" ] || ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "not running"
    rm -f "$PIDFILE"
    exit 0
fi
PID=$(cat "$PIDFILE")
kill "$PID"
for _ in $(seq 1 60); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
done
if kill -0 "$PID" 2>/dev/null; then
    echo "launcher $PID still running after 60 s; killing it"
    kill -9 "$PID"
fi
rm -f "$PIDFILE" "$STATE/run/ready"
echo "stopped"
