#!/usr/bin/env bash
# Run by Maven in generate-sources: puts every AAR's classes on the class path, makes R and the
# resource apk with aapt, and builds the native engine libaudiator.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/native
res_args=(); pkgs=()
n=0
for aar in $(tr ':' ' ' < $t/aars-app.txt); do
  n=$((n + 1)); d=$t/aar/$n-$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$aar" -d "$d"; fi
  unzip -qo "$d/classes.jar" -d $t/classes || [ $? -eq 11 ]   # 11: an empty jar
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
  d=$t/aar/test-$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/test-classes || [ $? -eq 11 ]
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  src/main/jni/audiator.c -o $t/native/libaudiator.so -lmp3lame -lmpg123 -lm
