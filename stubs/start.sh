#!/usr/bin/env bash
# Starts the server on this machine through the stand-ins of stubs/ (see README.md): the Windows
# host agent, the edcdtm stand-in library and the EDCS stand-in server.
#   stubs/start.sh [more server arguments]
# LOCALAPPDATA (default target/stubs/localappdata) holds the server's data folder, and
# EDCS_ACCOUNTS (default "agility:agility1234") the EDCS stand-in's accounts.
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -B -q package -DskipTests
export LOCALAPPDATA="${LOCALAPPDATA:-$PWD/target/stubs/localappdata}"
mkdir -p "$LOCALAPPDATA"
classpath="target/classes:target/test-classes:$(cat target/stubs/classpath.txt)"

java -cp "$classpath" stubs.edcs.EdcsServer ${EDCS_ACCOUNTS:-agility:agility1234} &
edcs_pid=$!
trap 'kill $edcs_pid' EXIT

java -javaagent:target/stubs/windows-agent.jar -Djava.library.path=target/stubs \
    -Djdk.net.hosts.file=stubs/edcs/hosts -cp "$classpath" \
    sw.programme.endecloudserver.CLEndecloudApplication \
    --server.address=127.0.0.1 --server.port=18089 --fsvr-port=18090 "$@"
