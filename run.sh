#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator on a 320x240 screen.
# Where there is no display: xvfb-run -s "-screen 0 800x600x24" ./run.sh
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --resizableDevice 320 240 "$@" RPGMIDlet
