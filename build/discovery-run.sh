#!/usr/bin/env bash
# Runs the discovery tests (UDP broadcast and mDNS, which send to every interface) only
# inside two network namespaces made for this run and removed at its end: the app's test JVM in one,
# the desktop stand-in (started by the test as a process) in the other, joined by a veth pair on a
# private /24. Needs root (as CI is) and a build of the tests (mvn test) in the build directory.
# Usage: build/discovery-run.sh [BUILD_DIR]   (default target)
set -euo pipefail
cd "$(dirname "$0")/.."
build_dir=$(realpath -m "${1:-target}")
ns_app=ccsync-app-$$
ns_desk=ccsync-desk-$$
net=10.213.77
cleanup() {
  ip netns del "$ns_app" 2>/dev/null || true
  ip netns del "$ns_desk" 2>/dev/null || true
}
trap cleanup EXIT

ip netns add "$ns_app"
ip netns add "$ns_desk"
# created straight inside the namespaces, so no link ever exists on this machine's own interfaces
ip link add veth-app netns "$ns_app" type veth peer name veth-desk netns "$ns_desk"
ip -n "$ns_app" addr add "$net.2/24" dev veth-app
ip -n "$ns_desk" addr add "$net.1/24" dev veth-desk
for ns in "$ns_app" "$ns_desk"; do
  ip -n "$ns" link set lo up
done
ip -n "$ns_app" link set veth-app up
ip -n "$ns_desk" link set veth-desk up
# broadcast (255.255.255.255) and multicast (mDNS) leave by the veth
ip -n "$ns_app" route add default dev veth-app
ip -n "$ns_desk" route add default dev veth-desk

# the stand-in's class path: the compiled stand-ins and their libraries (gson, jmdns, slf4j)
mvn -B -o -q dependency:build-classpath -Dbuild.dir="$build_dir" -Dmdep.includeScope=test \
  -Dmdep.outputFile="$build_dir/discovery-classpath.txt"
cp="$build_dir/test-classes:$build_dir/classes:$(cat "$build_dir/discovery-classpath.txt")"

# the test reads where the stand-in goes from the environment, which the forked test JVM inherits
DISCOVERY_NETNS=$ns_desk DISCOVERY_ADDRESS=$net.1 DISCOVERY_CP=$cp \
  ip netns exec "$ns_app" mvn -B -o test -Dbuild.dir="$build_dir" -Dtest=DiscoveryTest,ConnectionHelpDiscoveryTest
