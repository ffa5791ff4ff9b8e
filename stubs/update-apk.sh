#!/usr/bin/env bash
# Stand-in setup, not part of the app: builds the update that the tests and the start command offer
# through the stand-in update server: this app at versionCode 13 (0.6.0-dev), packaged by aapt and
# signed by jarsigner with a test key (signer.p12; the host gives the installed app its certificate),
# and the same APK signed by another key (signage-13-other-signer.apk), which the player must refuse.
set -euo pipefail
out=$1
mkdir -p "$out"
# Kept while no source of it changed, so an APK already offered stays the same file.
if [ -f "$out/signage-13-other-signer.apk" ] && [ -z "$(find src/main -newer "$out/signage-13-other-signer.apk" -print -quit)" ]; then
  exit 0
fi
for key in signer other; do
  [ -f "$out/$key.p12" ] || keytool -genkeypair -alias "$key" -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=SBSIG test $key" -keystore "$out/$key.p12" -storetype PKCS12 -storepass changeit -keypass changeit
done
sed -e 's/android:versionCode="12"/android:versionCode="13"/' -e 's/android:versionName="0.5.0-dev"/android:versionName="0.6.0-dev"/' \
  src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -M "$out/AndroidManifest.xml" -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/unsigned.apk"
cp "$out/unsigned.apk" "$out/signage-13.apk"
cp "$out/unsigned.apk" "$out/signage-13-other-signer.apk"
jarsigner -keystore "$out/signer.p12" -storepass changeit "$out/signage-13.apk" signer > /dev/null
jarsigner -keystore "$out/other.p12" -storepass changeit "$out/signage-13-other-signer.apk" other > /dev/null
