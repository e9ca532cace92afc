#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric, the launcher StartApp) with the stand-ins of stubs/
# running on 127.0.0.1 and the app, as a debuggable build, pointed at them. The stand-ins run as their
# own process and stay up, so a second start (a second device) shares them; kill "$stubs_pid" (in
# target/stubs.env) stops them.
#   bash stubs/start.sh [--steps FILE]     steps as StartApp names them; without --steps, typed at the prompt
#   bash stubs/start.sh --email ADDRESS    the app's dev e-mail (its person at the co-edit relay)
set -euo pipefail
cd "$(dirname "$0")/.."
launcher=(-Ddebuggable=true -Dsteps=-)
while [ $# -gt 0 ]; do
    case "$1" in
        --steps) launcher+=("-Dsteps=$2"); shift 2 ;;
        --email) launcher+=("-DdevCoeditEmail=$2"); shift 2 ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
done
# Debian packages of the build and of the stand-ins.
packages=(aapt android-framework-res unzip)
missing=()
for p in "${packages[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
classpath="target/test-classes:target/classes:$(cat target/test.classpath)"
up() { [ -f target/stubs.env ] && . target/stubs.env && kill -0 "$stubs_pid" 2>/dev/null; }
if ! up; then
    rm -f target/stubs.env
    nohup java -cp "$classpath" stubs.StubsKt > >(tee target/stubs.log) 2>&1 &
    for _ in $(seq 1 120); do [ -f target/stubs.env ] && break; sleep 0.5; done
fi
. target/stubs.env
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false "${launcher[@]}" -cp "$classpath" \
    org.junit.runner.JUnitCore com.bradania.latex.android.StartApp
