/*
 * libdnsTraceroute: native part of edu.berkeley.icsi.netalyzr.tests.proxy.DNSTracerouteTest.
 *
 * ngethostbyname4/6(name, dnsServer, ttl, timeoutSec) sends one DNS query (A for 4, AAAA for 6,
 * recursion desired) for name to dnsServer port 53 over UDP, with the IP TTL (IPv4) or unicast hop
 * limit (IPv6) set to ttl, and waits up to timeoutSec seconds for the reply.
 * Returns the reply's answer count, or 1 if a reply with no answers came back (the server was
 * reached at this TTL); 0 if nothing came back in time; negative on a local error
 * (-1 bad name or server address, -2 socket error, -3 send error).
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <string.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define DNS_PORT 53

/* Writes a query for name with the given id and type into buf; returns its length, or -1. */
static int build_query(unsigned char *buf, size_t size, const char *name, unsigned short id, int qtype)
{
	size_t pos = 12;
	const char *label = name;

	memset(buf, 0, 12);
	buf[0] = id >> 8;
	buf[1] = id & 0xff;
	buf[2] = 0x01;	/* RD */
	buf[5] = 1;	/* QDCOUNT */
	while (*label) {
		const char *dot = strchr(label, '.');
		size_t len = dot ? (size_t)(dot - label) : strlen(label);
		if (len == 0 || len > 63 || pos + len + 1 + 5 > size)
			return -1;
		buf[pos++] = len;
		memcpy(buf + pos, label, len);
		pos += len;
		label += len;
		if (*label == '.')
			label++;
	}
	buf[pos++] = 0;
	buf[pos++] = 0;
	buf[pos++] = qtype;
	buf[pos++] = 0;
	buf[pos++] = 1;	/* class IN */
	return pos;
}

static int dns_probe(const char *name, const char *server, int ttl, int tout_sec, int v6)
{
	unsigned char query[512], reply[4096];
	struct sockaddr_storage to;
	socklen_t tolen;
	unsigned short id = (unsigned short)(rand() ^ getpid() ^ time(NULL));
	int qlen, fd, result = 0;
	long deadline;
	struct timespec now;

	memset(&to, 0, sizeof(to));
	if (v6) {
		struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *)&to;
		sin6->sin6_family = AF_INET6;
		sin6->sin6_port = htons(DNS_PORT);
		if (inet_pton(AF_INET6, server, &sin6->sin6_addr) != 1)
			return -1;
		tolen = sizeof(*sin6);
	} else {
		struct sockaddr_in *sin = (struct sockaddr_in *)&to;
		sin->sin_family = AF_INET;
		sin->sin_port = htons(DNS_PORT);
		if (inet_pton(AF_INET, server, &sin->sin_addr) != 1)
			return -1;
		tolen = sizeof(*sin);
	}
	qlen = build_query(query, sizeof(query), name, id, v6 ? 28 : 1);
	if (qlen < 0)
		return -1;

	fd = socket(v6 ? AF_INET6 : AF_INET, SOCK_DGRAM, 0);
	if (fd < 0)
		return -2;
	if (v6)
		setsockopt(fd, IPPROTO_IPV6, IPV6_UNICAST_HOPS, &ttl, sizeof(ttl));
	else
		setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
	if (sendto(fd, query, qlen, 0, (struct sockaddr *)&to, tolen) != qlen) {
		close(fd);
		return -3;
	}

	clock_gettime(CLOCK_MONOTONIC, &now);
	deadline = now.tv_sec * 1000L + now.tv_nsec / 1000000 + tout_sec * 1000L;
	for (;;) {
		struct pollfd pfd = { fd, POLLIN, 0 };
		struct sockaddr_storage from;
		socklen_t fromlen = sizeof(from);
		long left;
		ssize_t n;

		clock_gettime(CLOCK_MONOTONIC, &now);
		left = deadline - (now.tv_sec * 1000L + now.tv_nsec / 1000000);
		if (left <= 0 || poll(&pfd, 1, (int)left) <= 0)
			break;
		n = recvfrom(fd, reply, sizeof(reply), 0, (struct sockaddr *)&from, &fromlen);
		/* Only a response to our query from the server's port 53 counts. */
		if (n < 12 || reply[0] != (id >> 8) || reply[1] != (id & 0xff) || !(reply[2] & 0x80))
			continue;
		if (v6 ? memcmp(&((struct sockaddr_in6 *)&from)->sin6_addr, &((struct sockaddr_in6 *)&to)->sin6_addr, 16)
				|| ((struct sockaddr_in6 *)&from)->sin6_port != htons(DNS_PORT)
			: ((struct sockaddr_in *)&from)->sin_addr.s_addr != ((struct sockaddr_in *)&to)->sin_addr.s_addr
				|| ((struct sockaddr_in *)&from)->sin_port != htons(DNS_PORT))
			continue;
		result = (reply[6] << 8) | reply[7];
		if (result == 0)
			result = 1;
		break;
	}
	close(fd);
	return result;
}

static jint probe(JNIEnv *env, jstring jname, jstring jserver, jint ttl, jint tout_sec, int v6)
{
	const char *name, *server;
	jint r;

	if (jname == NULL || jserver == NULL)
		return -1;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	server = (*env)->GetStringUTFChars(env, jserver, NULL);
	r = dns_probe(name, server, ttl, tout_sec, v6);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	(*env)->ReleaseStringUTFChars(env, jserver, server);
	return r;
}

JNIEXPORT jint JNICALL Java_edu_berkeley_icsi_netalyzr_tests_proxy_DNSTracerouteTest_ngethostbyname4(
	JNIEnv *env, jobject obj, jstring name, jstring server, jint ttl, jint tout_sec)
{
	return probe(env, name, server, ttl, tout_sec, 0);
}

JNIEXPORT jint JNICALL Java_edu_berkeley_icsi_netalyzr_tests_proxy_DNSTracerouteTest_ngethostbyname6(
	JNIEnv *env, jobject obj, jstring name, jstring server, jint ttl, jint tout_sec)
{
	return probe(env, name, server, ttl, tout_sec, 1);
}
