#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into target/classes, merges the assets, and links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/app.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r $t/assets
mkdir -p $t/aar $t/classes $t/r $t/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not read <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -F $t/app.ap_ -J $t/r --extra-packages "$packages"
# The app's own R is the committed com.velrodor.bridgewallet.R.
rm $t/r/com/velrodor/bridgewallet/R.java
