#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied under target/aar, puts their classes on the class
# paths, and runs aapt over the app's and the AARs' resources: R classes and target/resources.ap_.
set -euo pipefail
target=$1; framework=$2
app=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x
rm -rf "$x"
for scope in main test; do
  for aar in "$target"/aar/$scope/*/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$target/aar/main/$(basename "$(dirname "$aar")")" ] && continue
    d=$x/$scope/$name
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  done
done
mkdir -p "$target/classes" "$target/test-classes"
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for jar in "$x"/$scope/*/classes.jar "$x"/$scope/*/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
  done
done
# aapt v1 rejects <id name="x"/> and the android:lStar attribute in these AARs
res_args=(); packages=()
for d in "$x"/main/*; do
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$app/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_custom_package=com.jaldevan.secure.email\n' \
  "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
