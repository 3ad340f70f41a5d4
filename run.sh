#!/bin/sh
# Builds the mod and starts the example through the loader stand-in, in run/ (the game directory).
# Arguments go to the example: see README.md.
set -e
cd "$(dirname "$0")"
build=$(mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile=target/classpath.txt 2>&1) || { echo "$build"; exit 1; }
mkdir -p run
cd run
ALSOFT_DRIVERS="${ALSOFT_DRIVERS:-null}" exec java -Xshare:off \
    -Djava.system.class.loader=net.fabricmc.loader.launch.HostClassLoader \
    -cp "../target/classes:$(cat ../target/classpath.txt)" net.minecraft.client.main.Main "$@"
