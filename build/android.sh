#!/usr/bin/env bash
# Android build steps Maven has no plugin for: explodes the AAR libraries and puts their classes on
# the class paths, links the resources with Debian's aapt (R.java and the resource table that
# Robolectric reads), and prepares the platform stand-in's certificate and hosts file.
set -euo pipefail
framework=$1
t=$PWD/target
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/tmp" "$t/stub"
# Linked already when the resource table is newer than everything it is made from.
if [ ! -f "$t/resources.ap_" ] || [ -n "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer "$t/resources.ap_")" ]; then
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
fi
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
# The update the platform stand-in offers: this app as version 1.8.0 (versionCode 32), signed with
# the key the tests give the installed app.
if [ ! -f "$t/stub/app.p12" ]; then
  keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Matjri Phone" \
    -keystore "$t/stub/app.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
apk=$t/stub/matjri-phone-1.8.0.apk
# --replace-version: the manifest already names 31 / 1.7.11. The app targets API 34, so Android
# (API 30+) reads its signer only from an APK Signature Scheme v2/v3 block: apksigner, not jarsigner.
if [ ! -f "$apk" ] || ! aapt dump badging "$apk" 2>/dev/null | grep "versionCode='32'" > /dev/null; then
  aapt package -f --replace-version --version-code 32 --version-name 1.8.0 -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F "$apk.unsigned"
  apksigner sign --ks "$t/stub/app.p12" --ks-type PKCS12 --ks-pass pass:changeit --ks-key-alias app --v4-signing-enabled false \
    --in "$apk.unsigned" --out "$apk"
  rm -f "$apk.unsigned"
fi
