#!/usr/bin/env bash
# Builds the app and runs its tests. The tests run inside a network namespace made for the run with
# only a loopback interface, so nothing they start (the app's network discovery included) can reach
# this machine's own interfaces; the discovery tests then run in the namespaces that
# build/discovery-run.sh makes. Needs root for the namespaces.
set -euo pipefail
cd "$(dirname "$0")/.."
# compiles everything and fetches what the test run needs, running no test
mvn -B test -Dtest=NoTest -Dsurefire.failIfNoSpecifiedTests=false
unshare -n bash -c 'ip link set lo up && exec mvn -B -o test'
bash build/discovery-run.sh
