#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path (target/classes) and makes R and the
# resource package with Debian's aapt from src/main/res and the AARs' res.
# Robolectric reads the package through com/android/tools/test_config.properties.
set -euo pipefail
target=${1:-target}
overlay=${2:-}   # a res folder laid over src/main/res (the preflight profile's src/preflight/res)
manifest=src/main/AndroidManifest.xml
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
[ -n "$overlay" ] && res=(-S "$overlay" "${res[@]}")
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    # unzip exits 11 when the excluded META-INF is absent
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_assets=src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.albevio.dexter.android.walsworth
PROPS
