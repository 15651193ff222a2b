#!/usr/bin/env bash
# Builds if needed, starts the gate stand-in on 127.0.0.1:8080 unless something already listens
# there, and opens the MIDlet in the MicroEmulator window. With no DISPLAY it starts Xvfb on :99.
set -euo pipefail
cd "$(dirname "$0")"
port=8080
if [ ! -f target/classpath.txt ] || [ -n "$(find src pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
fi
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
if ! listening; then
  java stubs/gate/Gate.java "$port" > target/gate.log 2>&1 &
  for _ in $(seq 100); do listening && break; sleep 0.2; done
fi
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1024x768x24 > /dev/null 2>&1 &
  export DISPLAY=:99
  sleep 1
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --appclassloader system core.IMLoader --propertiesjad src/main/jad/IMLoader.jad
