#!/usr/bin/env bash
# Unpacks each AAR of target/aar (classes into target/classes), then links the app's, Capacitor's
# ($1) and the AARs' resources with aapt into R classes (target/r) and target/app.ap_ for Robolectric.
set -e
cap=$1 res=() pkgs=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
# aapt1 takes ids only as items, and knows no android:lStar (API 31).
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' target/aar/*/res/values/values.xml
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -J target/r --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F target/app.ap_
