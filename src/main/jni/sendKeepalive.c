/*
 * libsendKeepalive: native part of edu.berkeley.icsi.netalyzr.tests.nat.NATTestProcess.
 *
 * sendKeepalive(delay, clientTtl, serverTtl, clientIp, clientPort, serverIp, serverPort) measures
 * whether a NAT binding survives delay seconds. Probe format (the stand-in backend answers it):
 *
 *   The client binds a UDP socket to clientIp:clientPort ("::" replaces "0.0.0.0" when serverIp is
 *   IPv6), connects it to serverIp:serverPort, sets the IP TTL / unicast hop limit to clientTtl
 *   (if > 0) and sends one ASCII datagram, no newline:
 *       keepalive <delay> <serverTtl>
 *   delay is in seconds. After delay seconds the server sends one datagram back to the request's
 *   source address and port, with TTL serverTtl, holding the source endpoint it saw:
 *       <public_ip>:<public_port>            (optionally followed by "\n")
 *   The client waits up to delay + 5 seconds for it.
 *
 * Returns the string NATTopologyTest splits at its first two commas:
 *   "1,<private_ip>:<private_port>,<public endpoint>"  reply received
 *   "0,<private_ip>:<private_port>,"                   no reply in time
 * or, on a local error, a string starting with '-':
 *   "-1,<reason>" bad address, "-2,<reason>" socket/bind/connect, "-3,<reason>" send, "-4,<reason>" receive.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define EXTRA_WAIT_SECS 5

static int make_addr(struct sockaddr_storage *ss, socklen_t *len, int v6, const char *ip, int port)
{
	memset(ss, 0, sizeof(*ss));
	if (v6) {
		struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *)ss;
		sin6->sin6_family = AF_INET6;
		sin6->sin6_port = htons(port);
		*len = sizeof(*sin6);
		return inet_pton(AF_INET6, ip, &sin6->sin6_addr) == 1;
	} else {
		struct sockaddr_in *sin = (struct sockaddr_in *)ss;
		sin->sin_family = AF_INET;
		sin->sin_port = htons(port);
		*len = sizeof(*sin);
		return inet_pton(AF_INET, ip, &sin->sin_addr) == 1;
	}
}

static void keepalive(char *out, size_t outlen, int delay, int client_ttl, int server_ttl,
	const char *client_ip, int client_port, const char *server_ip, int server_port)
{
	struct sockaddr_storage local, server;
	socklen_t locallen, serverlen;
	int v6 = strchr(server_ip, ':') != NULL;
	char probe[64], reply[256], priv[INET6_ADDRSTRLEN + 8], ipbuf[INET6_ADDRSTRLEN];
	struct timespec now;
	long deadline;
	int fd, plen;

	if (!make_addr(&server, &serverlen, v6, server_ip, server_port)) {
		snprintf(out, outlen, "-1,bad server address %s", server_ip);
		return;
	}
	if (v6 && strcmp(client_ip, "0.0.0.0") == 0)
		client_ip = "::";
	if (!make_addr(&local, &locallen, v6, client_ip, client_port)) {
		snprintf(out, outlen, "-1,bad client address %s", client_ip);
		return;
	}

	fd = socket(v6 ? AF_INET6 : AF_INET, SOCK_DGRAM, 0);
	if (fd < 0 || bind(fd, (struct sockaddr *)&local, locallen) < 0
			|| connect(fd, (struct sockaddr *)&server, serverlen) < 0) {
		snprintf(out, outlen, "-2,%s", strerror(errno));
		if (fd >= 0)
			close(fd);
		return;
	}
	if (client_ttl > 0) {
		if (v6)
			setsockopt(fd, IPPROTO_IPV6, IPV6_UNICAST_HOPS, &client_ttl, sizeof(client_ttl));
		else
			setsockopt(fd, IPPROTO_IP, IP_TTL, &client_ttl, sizeof(client_ttl));
	}

	/* The private endpoint is the address and port the kernel chose for this connection. */
	locallen = sizeof(local);
	getsockname(fd, (struct sockaddr *)&local, &locallen);
	if (v6) {
		inet_ntop(AF_INET6, &((struct sockaddr_in6 *)&local)->sin6_addr, ipbuf, sizeof(ipbuf));
		snprintf(priv, sizeof(priv), "%s:%d", ipbuf, ntohs(((struct sockaddr_in6 *)&local)->sin6_port));
	} else {
		inet_ntop(AF_INET, &((struct sockaddr_in *)&local)->sin_addr, ipbuf, sizeof(ipbuf));
		snprintf(priv, sizeof(priv), "%s:%d", ipbuf, ntohs(((struct sockaddr_in *)&local)->sin_port));
	}

	plen = snprintf(probe, sizeof(probe), "keepalive %d %d", delay, server_ttl);
	if (send(fd, probe, plen, 0) != plen) {
		snprintf(out, outlen, "-3,%s", strerror(errno));
		close(fd);
		return;
	}

	clock_gettime(CLOCK_MONOTONIC, &now);
	deadline = now.tv_sec * 1000L + now.tv_nsec / 1000000 + (delay + EXTRA_WAIT_SECS) * 1000L;
	for (;;) {
		struct pollfd pfd = { fd, POLLIN, 0 };
		long left;
		ssize_t n;

		clock_gettime(CLOCK_MONOTONIC, &now);
		left = deadline - (now.tv_sec * 1000L + now.tv_nsec / 1000000);
		if (left <= 0 || poll(&pfd, 1, (int)left) <= 0) {
			snprintf(out, outlen, "0,%s,", priv);
			break;
		}
		n = recv(fd, reply, sizeof(reply) - 1, 0);
		if (n < 0) {
			/* ICMP errors for the probe (e.g. port unreachable) surface here; keep waiting. */
			if (errno == ECONNREFUSED || errno == EHOSTUNREACH || errno == ENETUNREACH || errno == EINTR)
				continue;
			snprintf(out, outlen, "-4,%s", strerror(errno));
			break;
		}
		while (n > 0 && (reply[n - 1] == '\n' || reply[n - 1] == '\r' || reply[n - 1] == ' '))
			n--;
		reply[n] = '\0';
		snprintf(out, outlen, "1,%s,%s", priv, reply);
		break;
	}
	close(fd);
}

JNIEXPORT jstring JNICALL Java_edu_berkeley_icsi_netalyzr_tests_nat_NATTestProcess_sendKeepalive(
	JNIEnv *env, jclass cls, jint delay, jint client_ttl, jint server_ttl,
	jstring jclient_ip, jint client_port, jstring jserver_ip, jint server_port)
{
	char out[512];
	const char *client_ip, *server_ip;

	if (jclient_ip == NULL || jserver_ip == NULL)
		return (*env)->NewStringUTF(env, "-1,null address");
	client_ip = (*env)->GetStringUTFChars(env, jclient_ip, NULL);
	server_ip = (*env)->GetStringUTFChars(env, jserver_ip, NULL);
	keepalive(out, sizeof(out), delay, client_ttl, server_ttl, client_ip, client_port, server_ip, server_port);
	(*env)->ReleaseStringUTFChars(env, jclient_ip, client_ip);
	(*env)->ReleaseStringUTFChars(env, jserver_ip, server_ip);
	return (*env)->NewStringUTF(env, out);
}
