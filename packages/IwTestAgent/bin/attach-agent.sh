#!/bin/sh
# attach-agent.sh <java home> <process id> <no attach API>
# Loads this package's jar as the code coverage agent into the running server process.
jar="$(cd "$(dirname "$0")/.." && pwd)/code/jars/iw-test-agent.jar"
classpath="$jar"
if [ "$3" = "true" ]; then
  classpath="$classpath:$1/lib/tools.jar"
fi
exec "$1/bin/java" -cp "$classpath" iw.test.agent.cv.MyAttacher "$2" "$jar" 2>&1
