#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric, the launcher StartApp) with the stand-ins of stubs/
# running on 127.0.0.1 and the app, as a debuggable build, pointed at them. The stand-ins run as their
# own process and stay up, so a second start (a second device) shares them; kill "$stubs_pid" (in
# target/stubs.env) stops them.
#   bash stubs/start.sh [--steps FILE]     steps as StartApp names them; without --steps, typed at the prompt
#   --dev    the app compiles on the compile stand-in with its developer token (devServer/devToken), no sign-in
#   --demo   as --dev, and the app opens the sample paper and compiles it (MainActivity's demo extra)
#   --picture FILE  the picture that the camera and the picture pickers hand the app
#   --email ADDRESS  the app's dev e-mail (its person at the co-edit relay)
set -euo pipefail
cd "$(dirname "$0")/.."
launcher=(-Ddebuggable=true -Dsteps=-)
while [ $# -gt 0 ]; do
    case "$1" in
        --steps) launcher+=("-Dsteps=$2"); shift 2 ;;
        --dev) dev=1; shift ;;
        --demo) dev=1; launcher+=(-Ddemo=true); shift ;;
        --picture) launcher+=("-Dpicture=$(cd "$OLDPWD" && realpath -m "$2")"); shift 2 ;;
        --email) launcher+=("-DdevCoeditEmail=$2"); shift 2 ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
done
# Debian packages of the build and of the stand-ins.
packages=(aapt android-framework-res unzip)
# The compile stand-in's TeX: each engine the app offers, BibTeX and biber.
packages+=(texlive-latex-base texlive-latex-recommended texlive-fonts-recommended texlive-xetex texlive-luatex
    texlive-lang-japanese biber texlive-bibtex-extra)
# The AI provider stand-in reads pictures of formulas with tesseract.
packages+=(tesseract-ocr)
# The spell checker stand-in's word list.
packages+=(wamerican)
missing=()
for p in "${packages[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
classpath="target/test-classes:target/classes:$(cat target/test.classpath)"
up() { [ -f target/stubs.env ] && kill -0 "$(sed -n 's/^stubs_pid=//p' target/stubs.env)" 2>/dev/null; }
console=0
if ! up; then
    rm -f target/stubs.env
    nohup java -cp "$classpath" stubs.StubsKt > target/stubs.log 2>&1 &
    for _ in $(seq 1 120); do [ -f target/stubs.env ] && break; sleep 0.5; done
    console=+1
fi
# The stand-ins' console (their addresses, the sign-in codes ...) shows beside the app's.
tail -n "$console" -f target/stubs.log & console_pid=$!
trap 'kill $console_pid' EXIT
. target/stubs.env
[ -z "${dev:-}" ] || launcher+=("-DdevServer=$STUBS_COMPILE_SERVER" "-DdevToken=$STUBS_COMPILE_DEV_TOKEN")
java -Xmx4g -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED "${launcher[@]}" -cp "$classpath" \
    org.junit.runner.JUnitCore com.bradania.latex.android.StartApp
