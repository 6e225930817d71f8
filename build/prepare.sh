#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# links the app's and the AARs' resources with Debian's aapt (R.java and the resource apk)
# and tells Robolectric where they are.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
aars=$target/aars
for aar in "$aars"/*.aar; do d=${aar%.aar}; [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$aar" -d "$d"; }; done
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
if [ ! -d "$target/aar-classes" ]; then
  mkdir -p "$target/aar-classes"
  for jar in "$aars"/*/classes.jar; do (cd "$target/aar-classes" && unzip -qo "$jar"); done
fi
cp -r "$target/aar-classes/." "$target/classes/"
[ -f "$base/stubs/native/build.sh" ] && bash "$base/stubs/native/build.sh" "$target/native"
res=(-S "$base/src/main/res")
packages=androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
for lib in appcompat appcompat-resources material recyclerview core coordinatorlayout cardview transition fragment; do
  res+=(-S "$aars/$lib/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$lib/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=com.velnerix.parsvpnpublic
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS
