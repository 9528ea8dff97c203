#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources, from the project dir).
# target/aar/*.aar (copied by maven-dependency-plugin) -> classes into target/classes,
# aapt (Android 10) -> R.java for every package + target/resources.ap_ (resources + merged assets),
# and com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
ANDROID_JAR=${1:-$PWD/target/sdk/android-all.jar}   # framework resources to link against (API 34: aapt 1 cannot read the API 35 resources.arsc)
CAP=node_modules/@capacitor/android/capacitor/src/main
T=$PWD/target
rm -rf "$T/aar-x" "$T/gen" "$T/assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/gen" "$T/assets" "$T/test-classes/com/android/tools"
RES=(-S src/main/res -S "$CAP/res") PKGS=com.getcapacitor.android
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar) out=$T/classes
  [[ $aar == */aar-test/* ]] && out=$T/test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then   # <id name=".."/> is aapt2-only syntax
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # library code reads its own R class at run time
    PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"   # native-bridge.js + the app's web assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$ANDROID_JAR" \
  --extra-packages "$PKGS" -J "$T/gen" -A "$T/assets" -F "$T/resources.ap_"
rm "$T/gen/com/dalvetor/app/R.java"   # the committed R.java stays; res/values/public.xml pins its ids
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalvetor.app
PROPS
