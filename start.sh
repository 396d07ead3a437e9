#!/bin/bash
# Starts the app under Robolectric (com.b2i.start.Start): ./start.sh [URL] < calls
# Each line of standard input is "SERVICE ACTION JSON-ARGS" or "open URL"; each call's result
# is printed on one line.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null > target/start-build.log 2>&1 \
  || { cat target/start-build.log >&2; exit 1; }
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.b2i.start.Start "$@"
