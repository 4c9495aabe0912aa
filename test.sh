#!/usr/bin/env bash
# Builds the app and runs its tests. The tests run inside a network namespace of their own
# (stubs/netns.sh), where the stand-in backend answers the names and fixed addresses the code uses,
# so nothing leaves this machine. Needs root (ip netns) and the Debian packages .ci/run installs.
set -euo pipefail
cd "$(dirname "$0")"
# Resolve and build outside the namespace (it has no network), then test offline inside it.
mvn -q -B -Dstyle.color=never package -DskipTests
mvn -q -B -Dstyle.color=never dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
mkdir -p /data/data/edu.berkeley.icsi.netalyzr.android
exec bash stubs/netns.sh netalyzr-test mvn -o -B -Dstyle.color=never package
