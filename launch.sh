#!/bin/sh
# Starts a component under the launcher (the server's stand-in): ./launch.sh <module> <config> < stanzas
set -e
cd "$(dirname "$0")"
mvn -B -q -pl "$1" -am install -DskipTests
mvn -B -q -pl "$1" dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java $JAVA_OPTS -cp "$1/target/classes:$(cat "$1/target/classpath.txt")" telnolor.launcher.Launcher "$2"
