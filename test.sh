#!/usr/bin/env bash
# Builds and runs all tests: the demo variant's, then the real variant's (against the Plane stand-in).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test "$@"
mvn -B test -Preal "$@"
