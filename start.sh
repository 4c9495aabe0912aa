#!/usr/bin/env bash
# Starts the program: the stand-in backend (stubs/java/stubs/backend) and Netalyzr on the stand-in
# device (stubs/java/stubs/device, Robolectric), together in one network namespace. The device prints
# each screen, plays the user's taps through a whole measurement run and prints the stored result.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never package -DskipTests
mkdir -p /data/data/edu.berkeley.icsi.netalyzr.android
export CP="target/netalyzr-android-1.0.jar:target/test-classes:target/aar-classes:$(cat target/classpath.txt)"
exec bash stubs/netns.sh netalyzr-start bash -c '
	java -cp "$CP" stubs.backend.Backend > target/backend.log 2>&1 &
	trap "kill $! 2>/dev/null" EXIT
	sleep 3
	# Robolectric reports each broadcast match on stderr; that noise is left out.
	java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -cp "$CP" stubs.device.Device \
		2> >(grep -v "^Intent = .*Matching wrappers" >&2)'
