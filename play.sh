#!/usr/bin/env bash
# Builds the MIDlet suite, starts the image server stand-in on loopback and opens the game in
# MicroEmulator's window (needs a display).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests clean package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
java -cp target/test-classes ImageServer 18765 stubs/imageserver/fd_img &
trap 'kill $!' EXIT
java -Dimage.server=127.0.0.1:18765 -cp "$(cat target/emulator.classpath)" org.microemu.app.Main target/mystery.jar
