#!/usr/bin/env bash
# Called by pom.xml before compiling: puts the classes of the AARs in target/aar on the class path
# (target/classes) and packages the app's, Capacitor's and the AARs' resources and assets with
# Debian's aapt into target/app.apk, writing the library R classes (not the app's own R.java).
set -eu
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
rm -rf target/aar-res "$gen" && mkdir -p target/classes target/aar-res "$gen"
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-res/$(basename "$aar" .aar)
  unzip -qqo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" >/dev/null 2>&1 || true
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  # aapt v1 takes ids only as <item type="id" .../>.
  grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/app.apk -m -J "$gen" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
