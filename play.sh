#!/usr/bin/env bash
# Builds the MIDlet suite and opens it in MicroEmulator's window (needs a display).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main target/mystery.jar
