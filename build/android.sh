#!/usr/bin/env bash
# Android build steps Maven has no plugin for: explodes the AAR libraries and puts their classes on
# the class paths, links the resources with Debian's aapt (R.java and the resource table that
# Robolectric reads), and prepares the platform stand-in's certificate and hosts file.
set -euo pipefail
framework=$1
t=$PWD/target
rm -rf "$t/aar/x"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/tmp" "$t/stub"
resources=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  dir=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) into=$t/test-classes ;; *) into=$t/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$into" -x 'META-INF/*'; fi
  case $aar in */test/*) continue ;; esac
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=tn.matjri.phone
PROPS
if [ ! -f "$t/stub/store.p12" ]; then
  keytool -genkeypair -alias store -keyalg RSA -keysize 2048 -validity 3650 -dname CN=store.example \
    -ext SAN=dns:store.example -keystore "$t/stub/store.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
echo "127.0.0.1 store.example" > "$t/stub/hosts"
