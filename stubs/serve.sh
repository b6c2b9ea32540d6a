#!/usr/bin/env bash
# Stand-in for the launcher's file server: builds the stand-in game into its jar,
# then serves stubs/files on 127.0.0.1 at the port given (8000 by default) with python3 -m http.server.
set -e
cd "$(dirname "$0")"
mkdir -p build files/dev/mycubeproject/0.1
javac -d build Game.java
jar cfe files/dev/mycubeproject/0.1/MyCubeWorld.jar Game -C build .
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1 --directory files
