#!/usr/bin/env bash
# Builds NexCore with the stand-in host (stubs/) and starts it in the stand-in server, working folder run/, with the stand-in
# Vault and PlaceholderAPI plug-ins installed beside it (their folders with a plugin.yml on the class path, as an owner adds jars).
# Reads lines from standard input until "stop" or its end, e.g.:
#   printf 'join Steve op\nas Steve /nexcore status\nstop\n' | ./run-server.sh
# "./run-server.sh network" starts the stand-in NexCoreBridge proxy and two servers, alpha and beta (folder run/network/),
# on the MariaDB database nexcore_network at 127.0.0.1:3306 (root, no password); lines start with the server id:
#   printf 'alpha join Steve op\nbeta join Alex op\nalpha as Steve /msg Alex hi\nstop\n' | ./run-server.sh network
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
export PATH="$JAVA_HOME/bin:$PATH"
cd "$root"
mvn -q -DskipTests compile
mvn -q dependency:build-classpath -Dmdep.outputFile="$root/target/standin-classpath.txt" >/dev/null
main=standin.StandInServer
folder="$root/run"
if [ "${1:-}" = network ]; then main=standin.proxy.StandInNetwork; folder="$root/run/network"; fi
mkdir -p "$folder"
cd "$folder"
plugins="$root/target/classes/Vault:$root/target/classes/PlaceholderAPI"
exec java --enable-native-access=ALL-UNNAMED -Dslf4j.internal.verbosity=ERROR -cp "$root/target/classes:$plugins:$(cat "$root/target/standin-classpath.txt")" "$main" .
