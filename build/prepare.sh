#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class path (test-only AARs on the
# test class path) and runs aapt once, so R.java and the resource apk Robolectric reads share ids.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/r $T/android
resdirs=(); pkgs=()
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aars/x/$name
  main=false; [ -f "$T/aars/main/$name.aar" ] && main=true
  if [ ! -f "$dir/.done" ]; then
    unzip -qo "$aar" -d "$dir"
    out=$T/test-classes; $main && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    touch "$dir/.done"
  fi
  if $main; then
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resdirs[@]}" \
  --custom-package com.kj.photo.editing.lab --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/android/resources.ap_
