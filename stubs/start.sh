#!/usr/bin/env bash
# Starts the program on this machine with the stand-ins from stubs/: builds the stand-in logger
# library (hidapi-standin), starts the local update and registry servers (start-servers.sh), builds the
# program and runs it with the JVM options that point it at them. Arguments go to the program.
set -euo pipefail
cd "$(dirname "$0")/.."
make -s -C stubs/hidapi-standin
bash stubs/start-servers.sh start > /dev/null
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
read -r -a server_opts <<< "$(bash stubs/start-servers.sh options)"
exec java "${server_opts[@]}" -Djna.library.path=stubs/hidapi-standin/build -Dskiko.renderApi=SOFTWARE \
    -cp "target/classes:$(cat target/classpath.txt)" MainKt "$@"
