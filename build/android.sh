#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aar,
# makes R and the resource package with Debian's aapt, writes the config Robolectric reads, and
# makes the portal stand-in's keystore and the trust store of the JVM that runs the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PASS=${1:-portal}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T
if [ ! -f $T/portal.p12 ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $T/portal.p12 -storepass "$PASS" -keypass "$PASS"
  keytool -exportcert -alias portal -keystore $T/portal.p12 -storepass "$PASS" -file $T/portal.cer
  keytool -importcert -noprompt -alias portal -file $T/portal.cer -storetype PKCS12 \
    -keystore $T/portal-trust.p12 -storepass "$PASS"
fi

# Nothing to do while the unpacked AARs and R are newer than what they are made from
stamp=$T/aar/unpacked
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml build/android.sh -newer $stamp)" ]; then
  exit 0
fi
rm -rf $T/aar/x
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/classes/com/android/tools

# unpack <aar> <classes dir>: classes.jar and libs/*.jar go into the class folder
unpack() {
  local out=$T/aar/x/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$out"
  for jar in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' -d "$2" | grep -v "^caution" || true
  done
  return 0
}

resources=(-S src/main/res)
packages=()
for aar in $T/aar/main/*.aar; do
  unpack "$aar" $T/classes
  out=$T/aar/x/$(basename "$aar" .aar)
  if [ -n "$(ls -A "$out/res" 2>/dev/null)" ]; then
    # aapt v1 (framework API 29) knows neither android:lStar nor the <id name=""/> short form
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar"/>#g' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$out/res")
    packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=it.obveza.axawebdroid
EOF
touch $stamp
