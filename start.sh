#!/usr/bin/env bash
# Starts the app in its host (Robolectric) with the launcher; arguments go to the launcher
# (--mic speech.wav). Lines on standard input stand for the page and the user (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -Dmyet.home.domain="${MYET_HOME_DOMAIN:-127.0.0.1}" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.briterex.myet8.MyETLauncher "$@"
