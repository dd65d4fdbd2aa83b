#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's phone window. Without a display it runs under
# Xvfb (installed from Debian's packages where missing); DISPLAY=:N tools/play.sh uses display N.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mvn -B -q dependency:get -Dartifact=org.microemu:microemulator:2.0.4
emu="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
run=(java -cp "$emu" org.microemu.app.Main --propertiesjad target/game.jad --appclasspath target/game.jar com.ea.sdk.SDKMIDlet)
if [ -n "${DISPLAY:-}" ]; then
    exec "${run[@]}"
fi
command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
exec xvfb-run -a -s "-screen 0 800x600x24" "${run[@]}"
