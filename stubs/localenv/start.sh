#!/usr/bin/env bash
# Local environment, start: builds the project, starts the launcher (stubs.localenv.LocalEnv: ZooKeeper, HDFS,
# Kudu, Kafka, MariaDB, the licence stand-in, the Impala stand-in) in the background, waits until every service
# is up and prints the environment for running the programs (also written to local/env.sh).
# State and logs go to ./local (or $LOCALENV_DIR); every start begins from empty state. Stop: stubs/localenv/stop.sh
# LOCALENV_OFFSET=N moves every fixed port by N and uses the MariaDB database metadata_N (so several worktrees can
# each run one).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
STATE=${LOCALENV_DIR:-$ROOT/local}
OFFSET=${LOCALENV_OFFSET:-0}
cd "$ROOT"
if [ -f "$STATE/localenv.pid" ] && kill -0 "$(cat "$STATE/localenv.pid")" 2>/dev/null; then
    echo "already running (pid $(cat "$STATE/localenv.pid")); stop it with stubs/localenv/stop.sh" >&2
    exit 1
fi
mkdir -p "$STATE/logs"

echo "building ..."
command -v thrift >/dev/null || { apt-get update -qq && apt-get install -y -qq thrift-compiler; }
mvn -B -q -ntp install -DskipTests
mvn -B -q -ntp -pl loader dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$STATE/loader-classpath.txt"

# Hadoop and Kudu reach into JDK internals on Java 17.
JAVA_OPENS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED\
 --add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED\
 --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED\
 --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED\
 --add-opens=java.base/sun.security.action=ALL-UNNAMED"

rm -f "$STATE/run/ready"
# shellcheck disable=SC2086
setsid nohup java -Xmx2g $JAVA_OPENS -cp "stubs/localenv/target/classes:$(cat stubs/localenv/target/classpath.txt)" \
    stubs.localenv.LocalEnv "$ROOT" "$STATE" "$OFFSET" >"$STATE/logs/localenv.log" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$STATE/localenv.pid"
echo "launcher pid $PID, log $STATE/logs/localenv.log; waiting for the services ..."
for _ in $(seq 1 600); do
    [ -f "$STATE/run/ready" ] && break
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "the launcher stopped:" >&2
        tail -n 40 "$STATE/logs/localenv.log" >&2
        exit 1
    fi
    sleep 1
done
[ -f "$STATE/run/ready" ] || { echo "not ready after 600 s, see $STATE/logs/localenv.log" >&2; exit 1; }

cat >"$STATE/env.sh" <<ENV
export SENSORS_ANALYTICS_HOME=$STATE/sa_home
export HADOOP_CONF_DIR=$STATE/hadoop-conf
export LOADER_CLASSPATH=$STATE/hadoop-conf:$ROOT/loader/target/batch-loader-1.0-SNAPSHOT.jar:$(cat "$STATE/loader-classpath.txt")
export LOADER_JAVA_OPTS="$JAVA_OPENS"
ENV
grep -h "READY" "$STATE/logs/localenv.log" | tail -n 1
echo
echo "environment (source $STATE/env.sh):"
cat "$STATE/env.sh"
echo
echo 'run a program:  . local/env.sh && java $LOADER_JAVA_OPTS -cp "$LOADER_CLASSPATH" <main class> [args]'
