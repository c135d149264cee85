#!/bin/bash
# Unpacks the AAR libraries that Maven copied to target/aar: their classes go to target/classes,
# their resources and the app's are linked by Debian's aapt into R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r target/aar-x
# aapt knows the framework of API 29; newer attributes that the libraries use get their public ids here.
aapt package -f -x -M tools/framework-extra/AndroidManifest.xml -S tools/framework-extra/res \
  -F target/framework-extra.apk
res=(); pkgs=()
for a in target/aar/*.aar; do
  d=target/aar-x/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); [ -n "$p" ] && pkgs+=("$p")
done
python3 tools/aarfix.py target/aar-x/*
extra=$(IFS=:; echo "${pkgs[*]}")
rm -f target/resources.ap_
# The resource table is named after the application id, as on a device, so that lookups by name with
# Context.getPackageName() find the app's resources; R stays in com.calravel.
mkdir -p target/manifest
sed 's/package="com.calravel"/package="com.calravel.pra.kera"/' src/main/AndroidManifest.xml > target/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/manifest/AndroidManifest.xml -S src/main/res $([ -d src/main/assets ] && echo -A src/main/assets) "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I target/framework-extra.apk \
  --extra-packages "$extra" --custom-package com.calravel --rename-manifest-package com.calravel.pra.kera -J target/generated-sources/r -F target/resources.ap_ 2>&1 \
  | grep -v "ResourceType W\|01010647" || true
test -f target/resources.ap_
