#!/bin/bash
# Stand-in for the Internet around the Netalyzr client: runs a command inside a network namespace
# that has only lo, with every fixed address the code contacts put on lo (so the stand-in backend,
# stubs.backend.Backend, answers there) and resolv.conf pointing at the stand-in DNS server.
# Nothing leaves the machine.
#   usage: stubs/netns.sh NAME COMMAND [ARGS...]    (as root; exits with COMMAND's status)
set -u
if [ $# -lt 2 ]; then
    echo "usage: $0 NAME COMMAND [ARGS...]" >&2
    exit 2
fi
ns=$1
shift
root=$(cd "$(dirname "$0")/.." && pwd)

cleanup() {
    trap - EXIT INT TERM HUP
    # End what the command left running inside the namespace, then the namespace itself.
    for pid in $(ip netns pids "$ns" 2>/dev/null); do
        kill "$pid" 2>/dev/null
    done
    ip netns delete "$ns" 2>/dev/null
    rm -rf "/etc/netns/$ns"
}
trap 'cleanup; exit 130' INT TERM HUP
trap cleanup EXIT

ip netns add "$ns" || exit 1
ip -n "$ns" link set lo up
# Multicast (UPnP's SSDP search) stays on lo too.
ip -n "$ns" route add 224.0.0.0/4 dev lo src 127.0.0.1

# The backend's own addresses (127/8 is on lo already, ::1 too) and the public addresses the code
# names: resolvers, the root servers (IANA root hints), the measurement server placeholder.
v4="127.0.0.2 127.0.0.3 127.0.0.4 127.0.0.5 127.0.0.6 203.0.113.31
    8.8.8.8 8.8.4.4 208.67.222.222 208.67.222.220
    198.41.0.4 170.247.170.2 199.9.14.201 192.33.4.12 199.7.91.13 192.203.230.10 192.5.5.241 192.112.36.4
    198.97.190.53 192.36.148.17 192.58.128.30 193.0.14.129 199.7.83.42 202.12.27.33"
v6="2001:4860:4860::8888 2001:4860:4860::8844 2620:0:ccc::2 2620:0:ccd::2 2607:f8b0:4002:c06::63
    2001:503:ba3e::2:30 2801:1b8:10::b 2001:500:200::b 2001:500:2::c 2001:500:2d::d 2001:500:a8::e
    2001:500:2f::f 2001:500:12::d0d 2001:500:1::53 2001:7fe::53 2001:503:c27::2:30 2001:7fd::1
    2001:500:9f::42 2001:dc3::35"
# Any other quoted address literal in the client's sources (no private or wildcard ranges).
if [ -d "$root/src/main/java" ]; then
    v4="$v4 $(grep -rhoE '"([0-9]{1,3}\.){3}[0-9]{1,3}"' "$root/src/main/java" | tr -d '"' \
        | grep -vE '^(0\.|10\.|127\.|169\.254\.|172\.(1[6-9]|2[0-9]|3[01])\.|192\.168\.|2(2[4-9]|[3-5][0-9])\.)' | sort -u)"
fi
for a in $(echo $v4 | tr ' ' '\n' | sort -u); do
    case $a in 127.*) ;; *) ip -n "$ns" addr add "$a/32" dev lo 2>/dev/null ;; esac
done
for a in $v6; do
    ip -n "$ns" -6 addr add "$a/128" dev lo nodad 2>/dev/null
done
# Low ports and ICMP echo sockets for an unprivileged user, inside this namespace only.
ip netns exec "$ns" sysctl -qw net.ipv4.ip_unprivileged_port_start=0 net.ipv4.ping_group_range="0 2147483647"

mkdir -p "/etc/netns/$ns"
echo "nameserver 127.0.0.1" > "/etc/netns/$ns/resolv.conf"

if [ -n "${SUDO_UID:-}" ] && [ "$(id -u)" = 0 ]; then
    ip netns exec "$ns" setpriv --reuid="$SUDO_UID" --regid="${SUDO_GID:-$SUDO_UID}" --init-groups "$@"
else
    ip netns exec "$ns" "$@"
fi
status=$?
cleanup
exit $status
