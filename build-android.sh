#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class path, makes R with aapt
# and, for the stand-in servers of stubs/, a key pair that the tests also trust.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/aars $T/generated-sources/r $T/tmp
res=(); pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
    done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
if [ ! -f $T/stub.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $T/stub.p12 -storepass "$1" -dname CN=updates.example \
    -ext SAN=dns:updates.example,dns:mt0.google.cn,dns:mt1.google.cn,dns:mt2.google.cn,dns:mt3.google.cn,dns:wprd01.is.autonavi.com,dns:locus.app.example,dns:localhost
fi
