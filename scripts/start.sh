#!/usr/bin/env bash
# The start command (README "Start the app"): builds the app and starts it under Robolectric, its host,
# with the replacement web server running; prints each screen reached and saves its screenshot in
# $START_OUT (default target/start). Extra arguments go to Maven (e.g. -Dbuild.dir=/tmp/build).
set -euo pipefail
cd "$(dirname "$0")/.."
export START_OUT="${START_OUT:-$PWD/target/start}"
mkdir -p "$START_OUT"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
