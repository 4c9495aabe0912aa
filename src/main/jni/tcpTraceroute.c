/*
 * libtcpTraceroute: native part of edu.berkeley.icsi.netalyzr.tests.proxy.TCPTracerouteTest.
 *
 * tcpTraceroute4/6(host, port, hops, timeoutSecs) opens a TCP connection to the numeric address
 * host (IPv4 for 4, IPv6 for 6) and port with the IP TTL / unicast hop limit set to hops, using a
 * non-blocking connect and poll for up to timeoutSecs seconds.
 * Returns 0 when something answered at this hop count (the connection was accepted or refused),
 * 1 when it did not (timeout or unreachable), negative on a local error
 * (-1 bad address, -2 socket error).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static int tcp_probe(const char *host, int port, int hops, int tout_sec, int v6)
{
	struct sockaddr_storage to;
	socklen_t tolen;
	int fd, err = 0, result = 1;
	socklen_t errlen = sizeof(err);

	memset(&to, 0, sizeof(to));
	if (v6) {
		struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *)&to;
		sin6->sin6_family = AF_INET6;
		sin6->sin6_port = htons(port);
		if (inet_pton(AF_INET6, host, &sin6->sin6_addr) != 1)
			return -1;
		tolen = sizeof(*sin6);
	} else {
		struct sockaddr_in *sin = (struct sockaddr_in *)&to;
		sin->sin_family = AF_INET;
		sin->sin_port = htons(port);
		if (inet_pton(AF_INET, host, &sin->sin_addr) != 1)
			return -1;
		tolen = sizeof(*sin);
	}

	fd = socket(v6 ? AF_INET6 : AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return -2;
	if (v6)
		setsockopt(fd, IPPROTO_IPV6, IPV6_UNICAST_HOPS, &hops, sizeof(hops));
	else
		setsockopt(fd, IPPROTO_IP, IP_TTL, &hops, sizeof(hops));
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);

	if (connect(fd, (struct sockaddr *)&to, tolen) == 0) {
		err = 0;
	} else if (errno == EINPROGRESS) {
		struct pollfd pfd = { fd, POLLOUT, 0 };
		if (poll(&pfd, 1, tout_sec * 1000) > 0)
			getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errlen);
		else
			err = ETIMEDOUT;
	} else {
		err = errno;
	}
	/* A SYN-ACK or a RST both mean the probe reached a host that answers for this address. */
	if (err == 0 || err == ECONNREFUSED)
		result = 0;
	close(fd);
	return result;
}

static jint probe(JNIEnv *env, jstring jhost, jint port, jint hops, jint tout_sec, int v6)
{
	const char *host;
	jint r;

	if (jhost == NULL)
		return -1;
	host = (*env)->GetStringUTFChars(env, jhost, NULL);
	r = tcp_probe(host, port, hops, tout_sec, v6);
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	return r;
}

JNIEXPORT jint JNICALL Java_edu_berkeley_icsi_netalyzr_tests_proxy_TCPTracerouteTest_tcpTraceroute4(
	JNIEnv *env, jobject obj, jstring host, jint port, jint hops, jint tout_sec)
{
	return probe(env, host, port, hops, tout_sec, 0);
}

JNIEXPORT jint JNICALL Java_edu_berkeley_icsi_netalyzr_tests_proxy_TCPTracerouteTest_tcpTraceroute6(
	JNIEnv *env, jobject obj, jstring host, jint port, jint hops, jint tout_sec)
{
	return probe(env, host, port, hops, tout_sec, 1);
}
