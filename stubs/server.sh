#!/bin/sh
# Starts the stand-in dedicated server (stubs/src/net/minecraft/server/Main.java) with the mod, in
# run/ of the checkout. Type /backup commands on its console; "stop" ends it.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
mkdir -p run
cd run
exec java -cp "../target/classes:$(cat ../target/classpath.txt)" net.minecraft.server.Main
