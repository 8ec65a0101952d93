#!/usr/bin/env bash
# Starts the stand-in host program: builds the mod and stubs/ if needed, then runs standin.host.Launch [run directory, default run/].
set -euo pipefail
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
export MAVEN_OPTS="${MAVEN_OPTS:-} --sun-misc-unsafe-memory-access=allow"
REPO=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
RUN_DIR=$(realpath -m "${1:-$REPO/run}")
cd "$REPO"

# Maven's output is shown only when it fails; it reads no standard input (the typed lines are the game's).
mvn_quiet() { local out; if ! out=$(mvn -B -q "$@" 2>&1 </dev/null); then echo "$out"; exit 1; fi; }

# The class path names the installed stubs jar: a build without install (mvn verify) leaves none, so build then too.
CLASSPATH_GOAL=(-f mod-pom.xml dependency:build-classpath -Dmdep.outputFile="$REPO/target/host-classpath.txt")
MARK=target/dorlalix-0.8.8.jar
if [ ! -f "$MARK" ] || [ -n "$(find src stubs/src pom.xml mod-pom.xml stubs/pom.xml -newer "$MARK" -type f -print -quit)" ] \
    || ! mvn -B -q "${CLASSPATH_GOAL[@]}" >/dev/null 2>&1 </dev/null; then
  echo "Building (mvn -B -q install -DskipTests) ..."
  mvn_quiet install -DskipTests
  mvn_quiet "${CLASSPATH_GOAL[@]}"
fi
# The stand-in devices: ALSA's null sound device, and an X display (Xvfb) for screen capture.
export ALSA_CONFIG_PATH="$REPO/stubs/asound.conf"
if [ -z "${DISPLAY:-}" ] && command -v Xvfb >/dev/null; then
  # Xvfb picks a free display number and writes it to fd 3.
  XVFB_DISPLAY=$(mktemp)
  Xvfb -displayfd 3 -screen 0 1920x1080x24 -nolisten tcp 3>"$XVFB_DISPLAY" >/dev/null 2>&1 &
  XVFB_PID=$!
  trap 'kill $XVFB_PID 2>/dev/null || true' EXIT
  for _ in $(seq 100); do [ -s "$XVFB_DISPLAY" ] && break; sleep 0.1; done
  export DISPLAY=":$(tr -d '\n' < "$XVFB_DISPLAY")"
fi
"$JAVA_HOME/bin/java" -cp "$REPO/target/classes:$(cat "$REPO/target/host-classpath.txt")" standin.host.Launch "$RUN_DIR"
