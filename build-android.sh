#!/bin/sh
# Run by Maven in generate-sources: unpacks the .aar dependencies (classes into target/classes),
# makes R and target/resources.ap_ with aapt, Robolectric's test_config.properties, and the
# hosts file and TLS key for the Giphy stand-in. $1 is the aar classpath from maven-dependency-plugin.
set -e
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
stamp=$T/aars/.stamp
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $stamp)" ]; then
  res=""; pkgs=""
  for aar in $(echo "$1" | tr ':' ' '); do
    d=$T/aars/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$aar")
    [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../aars/$(basename "$d")/classes.jar")
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "$(realpath "$j")"); done
    [ -d "$d/res" ] && res="$res -S $d/res"
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs:$p"
    fi
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J $T/generated-sources/r -F $T/resources.ap_
  touch $stamp
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.syvarix.gif
P
echo "127.0.0.1 api.giphy.com media3.giphy.com media.giphy.com localhost" > $T/hosts
if [ ! -f $T/giphy.jks ]; then
  keytool -genkeypair -alias giphy -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.giphy.com \
    -ext SAN=DNS:api.giphy.com,DNS:media3.giphy.com,DNS:media.giphy.com -keystore $T/giphy.p12 \
    -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias giphy -keystore $T/giphy.p12 -storepass changeit -file $T/giphy.cer 2>/dev/null
  keytool -importcert -noprompt -alias giphy -file $T/giphy.cer -keystore $T/giphy.jks -storetype JKS -storepass changeit 2>/dev/null
fi
