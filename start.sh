#!/usr/bin/env bash
# Starts the program: the stand-in backend (stubs/java/stubs/backend) and Netalyzr on the stand-in
# device (stubs/java/stubs/device, Robolectric), together in one network namespace. The device prints
# each screen, plays the user's taps through a whole measurement run and prints the stored result.
# The backend's HTTPS (port 443) uses a self-signed certificate made here for the names the device
# fetches over TLS; the device trusts it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never package -DskipTests
mkdir -p /data/data/edu.berkeley.icsi.netalyzr.android
rm -f target/backend-tls.p12 target/device-trust.p12
keytool -genkeypair -keyalg RSA -alias backend -dname CN=node1.backend.example -validity 7 -storepass netalyzr \
	-ext SAN=dns:node1.backend.example,dns:multipath1.edgesuite.net,dns:www.google.com,dns:fbstatic-a.akamaihd.net \
	-keystore target/backend-tls.p12
keytool -exportcert -alias backend -keystore target/backend-tls.p12 -storepass netalyzr \
	| keytool -importcert -noprompt -alias backend -keystore target/device-trust.p12 -storepass netalyzr
export CP="target/netalyzr-android-1.0.jar:target/test-classes:target/aar-classes:$(cat target/classpath.txt)"
exec bash stubs/netns.sh netalyzr-start bash -c '
	java -Djavax.net.ssl.keyStore=target/backend-tls.p12 -Djavax.net.ssl.keyStorePassword=netalyzr -cp "$CP" \
		stubs.backend.Backend > target/backend.log 2>&1 &
	trap "kill $! 2>/dev/null" EXIT
	sleep 3
	# Robolectric reports each broadcast match on stderr; that noise is left out.
	java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
		-Djavax.net.ssl.trustStore=target/device-trust.p12 -Djavax.net.ssl.trustStorePassword=netalyzr \
		-cp "$CP" stubs.device.Device \
		2> >(grep -v "^Intent = .*Matching wrappers" >&2)'
