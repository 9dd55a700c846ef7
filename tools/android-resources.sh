#!/usr/bin/env bash
# Puts the classes of every unpacked AAR on the class path, and has aapt make the R classes and the
# resource file (for Robolectric) from src/main/res, src/main/assets and each AAR's resources.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"

res_args=() packages=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aar-unpacked/$name/"
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
    rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$file" -d "$aar"
  fi
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] || continue
    stamp="$target/classes/META-INF/aars/$name.$(basename "$jar")"
    if [ ! -f "$stamp" ] || [ "$jar" -nt "$stamp" ]; then
      unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
      mkdir -p "$(dirname "$stamp")"; touch "$stamp"
    fi
  done
  if [ -f "$aar/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    copy="$target/aar-res/$name"
    if [ ! -d "$copy" ] || [ "$aar/res" -nt "$copy" ]; then
      rm -rf "$copy"; cp -r "$aar/res" "$copy"
      # Debian's aapt is the old one: no <id name=".."/> in values, and framework-res lacks lStar.
      find "$copy" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
      find "$copy" -name '*.xml' -exec sed -i -E \
        -e '/<attr name="android:lStar"\s*\/>/d' \
        -e 's#\s*android:lStar="[^"]*"##g' {} +
    fi
    res_args+=(-S "$copy")
  fi
done

# The first commit holds the R classes of com.ixtefen.game.fo4mvn, com.ixtefen.sdk.android and
# com.ixtefen.gmsdkunity(.app) with fixed ids (pinned in res/values/public.xml); aapt makes the rest.
own=(com.ixtefen.sdk.android.login.garena com.ixtefen.sdk.android.login.twitter
     com.ixtefen.sdk.android.share.core com.ixtefen.sdk.android.webview.ui)
extra=$(IFS=:; echo "${own[*]}:${packages[*]}")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I "$framework" \
  --custom-package com.ixtefen.sdk.android.login.apple --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixtefen.game.fo4mvn
android_merged_assets=$root/src/main/assets
PROPS
