#!/usr/bin/env bash
# Local environment, check: from a new JVM on the programs' classpath, reads the config from ZooKeeper and
# checks each service it names (stubs.localenv.CheckEnv). Needs a running environment (stubs/localenv/start.sh).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
STATE=${LOCALENV_DIR:-$ROOT/local}
# shellcheck disable=SC1091
. "$STATE/env.sh"
# shellcheck disable=SC2086
exec java $LOADER_JAVA_OPTS -cp "$ROOT/stubs/localenv/target/classes:$LOADER_CLASSPATH" stubs.localenv.CheckEnv
