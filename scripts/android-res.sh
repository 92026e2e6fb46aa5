#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts their classes on the class path,
# links the app's resources with the AARs' resources through Debian's aapt (writing R.java for the
# app, for com.zalrato.common and for each AAR's package) and tells Robolectric where they are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar; res=$target/aar-res; gen=$target/generated-sources/r
rm -rf "$aar" "$res" "$gen"
for f in "$target"/aar-files/*.aar; do
  mkdir -p "$aar/$(basename "$f" .aar)" && unzip -qo "$f" -d "$aar/$(basename "$f" .aar)"
done
mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
args=(); pkgs=com.zalrato.common
for d in "$aar"/*/; do
  name=$(basename "$d")
  # androidx.test:monitor is a test dependency: its classes go to the test class path only
  dest=classes; [[ $name == monitor-* ]] && dest=test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/$dest" && unzip -qo "$jar" -x 'META-INF/*')
  done
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$res/$name"
  # aapt v1 reads neither <id name=".."/> in values nor android:lStar (API 31)
  find "$res/$name" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  args+=(-S "$res/$name")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -A "$base/src/main/assets" -S "$base/src/main/res" "${args[@]}" --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" 2>&1 \
  | grep -v "nothing matches overlay file" || true
[ -f "$target/resources.ap_" ]
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalrato.parents\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
