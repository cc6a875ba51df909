#!/usr/bin/env bash
# Builds NexCore with the stand-in host (stubs/) and starts it in the stand-in server, working folder run/.
# Reads lines from standard input until "stop" or its end, e.g.:
#   printf 'join Steve op\nas Steve /nexcore status\nstop\n' | ./run-server.sh
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
export PATH="$JAVA_HOME/bin:$PATH"
cd "$root"
mvn -q -DskipTests compile
mvn -q dependency:build-classpath -Dmdep.outputFile="$root/target/standin-classpath.txt" >/dev/null
mkdir -p "$root/run"
cd "$root/run"
exec java --enable-native-access=ALL-UNNAMED -Dslf4j.internal.verbosity=ERROR -cp "$root/target/classes:$(cat "$root/target/standin-classpath.txt")" standin.StandInServer .
