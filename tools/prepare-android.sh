#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the classes of the AARs on the class
# path, compiles the resources with Debian's aapt into target/resources.ap_ plus the R classes,
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen-r"
mkdir -p "$T/aar/x" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, class dir
  local dir="$T/aar/x/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2"
  done
}

res_args=()
packages=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar/x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/>, and API-29 framework-res has no android:lStar.
    find "$dir/res" -name 'values*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
for aar in "$T"/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
  -J "$T/gen-r" --custom-package io.seltario.apps --extra-packages "$extra" \
  -F "$T/resources.ap_"
find "$T/gen-r" -name R.java > "$T/gen-r/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen-r/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.seltario.apps
EOF
