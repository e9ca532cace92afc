#!/usr/bin/env bash
# Opens the AARs that maven-dependency-plugin copied into target/aar/{main,test}, puts their classes on the class path,
# and runs Debian's aapt over the app's and the AARs' resources: R classes into target/generated-sources/r, the
# resource APK that Robolectric reads into target/robo/resources.ap_.
set -euo pipefail
target=$1
root=$(dirname "$target")
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$kind/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && [ -e "$classes/.opened-$(basename "$dir")" ] && continue
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    # Debian's aapt (v1) reads neither <id name=".."/> nor API 31's android:lStar.
    find "$dir" -path '*/res/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    touch "$classes/.opened-$(basename "$dir")"
  done
done
res=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# The packaged assets: src/main/assets, and KaTeX's files from the npm package katex.
rm -rf "$target/assets"; mkdir -p "$target/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$target/assets/"
katex=$target/npm/package
if [ ! -f "$katex/dist/katex.min.js" ]; then
  mkdir -p "$target/npm"
  (cd "$target/npm" && npm pack --silent katex@0.19.1 >/dev/null && tar xzf katex-0.19.1.tgz) ||
    echo "warning: npm package katex not fetched; formulas show as plain text" >&2
fi
if [ -f "$katex/dist/katex.min.js" ]; then
  mkdir -p "$target/assets/katex"
  cp -r "$katex/dist/katex.min.js" "$katex/dist/katex.min.css" "$katex/dist/fonts" "$katex/LICENSE" "$target/assets/katex/"
fi
assets=(-A "$target/assets")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/robo"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 28 --target-sdk-version 34 \
  -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/robo/resources.ap_"
