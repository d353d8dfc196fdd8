#!/bin/bash
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
mkdir -p $T/generated-sources/r $T/classes
for f in $T/aar/*.aar; do
  d=$T/aars/$(basename $f .aar)
  [ -d $d ] || { mkdir -p $d && unzip -qo $f -d $d && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'; }
done
RES=(-S src/main/res)
PKGS=()
for d in $T/aars/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=co.renvivex.bralelix
P
