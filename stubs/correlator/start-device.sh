#!/bin/sh
# Starts the stand-in for the correlator device (CorrelatorDevice) on the far end of a
# pseudo-terminal pair made with socat. The program's end is linked as /dev/ttyUSB9 (or the
# port given with --port), where jSerialComm lists it. Needs root to create the link in /dev.
#
# Usage: stubs/correlator/start-device.sh [--port /dev/ttyUSB<n>] [--sw 115] file.l400 ...
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
PORT=/dev/ttyUSB9
if [ "$1" = "--port" ]; then PORT=$2; shift 2; fi
ARGS=""
for a in "$@"; do
    case "$a" in
        *.l400) ARGS="$ARGS $(cd "$(dirname "$a")" && pwd)/$(basename "$a")" ;;
        *) ARGS="$ARGS $a" ;;
    esac
done
mvn -q -B -f "$ROOT/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$ROOT/target/classpath.txt"
export CLASSPATH="$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")"
echo "Correlator stand-in on $PORT; start the program with LOCAL400_FTDI_PORT=$PORT"
exec socat pty,raw,echo=0,link="$PORT" EXEC:"java correlator.CorrelatorDevice$ARGS"
