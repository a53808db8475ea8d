#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and target/test-aars, then runs aapt over
# src/main/res and every AAR's res: R.java for each package the code reads, and target/resources.ap_.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r
unpack() { # dir-of-aars classes-dir [dir whose AARs to skip]
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/$(basename "$f")" ] && continue
    d=${f%.aar}; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
  done; true
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-aar-classes $T/aars
S=''; P='com.quadaza.mowbly:com.quadaza.mowbly.enterprise:com.quadaza.mowbly.custom_enterprise'
for d in $T/aars/*/; do
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    P="$P:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
# Assets: src/main/assets as it is, plus the installed system (src/main/system) zipped as mowbly.zip.
rm -rf $T/assets; mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
if [ -d src/main/system ]; then (cd src/main/system && zip -qr -X ../../../$T/assets/mowbly.zip .); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$P"
