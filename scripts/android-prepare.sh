#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
# unpack the AARs that maven-dependency-plugin copied to <target>/aar, put their classes on the class path,
# generate R for the app and every library package with aapt, and tell Robolectric where the resources are.
# Usage: android-prepare.sh <target dir> <aapt> <framework-res.apk>
set -euo pipefail
target=$(cd "$1" && pwd); aapt=$2; framework=$3
root=$(pwd)
manifest=$root/src/main/AndroidManifest.xml
exploded=$target/aar-exploded
gen=$target/generated-sources/r
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(); packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$exploded/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # test-only AARs (Robolectric's androidx.test) go to the test class path
    case $name in androidx.test*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    touch "$dir"
  fi
  case $name in androidx.test*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
"$aapt" package -f -m --auto-add-overlay -J "$gen" -M "$manifest" -S "$root/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" --extra-packages "$extra" --custom-package unique.packagename \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=unique.packagename
PROPS
