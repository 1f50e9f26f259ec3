#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the unpacked AARs on the
# class paths (target/classes for the app, target/test-classes for the test-only ones), then
# has aapt make com.torbeto.ccdemo.R and the AARs' own R classes (final fields) and the resource
# package that Robolectric loads, with the config file that points Robolectric at it.
set -euo pipefail
base=$1; target=$2; frameworkRes=$3
cd "$base"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/*/*.aar; do
  dir=${aar%.aar}
  if [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; fi
done
for dir in "$target"/aar/main/*/ "$target"/aar/test/*/; do
  out="$target/classes"; case "$dir" in "$target"/aar/test/*) out="$target/test-classes";; esac
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    stamp="$out/.unpacked-$(basename "$dir")-$(basename "$jar")"
    if [ -f "$jar" ] && [ ! -f "$stamp" ]; then unzip -qo "$jar" -d "$out"; touch "$stamp"; fi
  done
done
resArgs=(-S src/main/res); packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ]; then resArgs+=(-S "${dir}res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${resArgs[@]}" "${assets[@]}" -I "$frameworkRes" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.torbeto.ccdemo
PROPS
