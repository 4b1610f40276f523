#!/bin/bash
# Build step run by Maven (exec-maven-plugin) after the AARs are copied into target/aars:
# unpacks each AAR, puts its classes into target/classes, and packages the app's resources and
# assets, then the libraries' (as overlays), into target/app.ap_ with Debian's aapt. aapt writes
# the libraries' R classes into target/gen; the app's own R stays the committed R.java.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes/com/android/tools
libs=() pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt1 knows neither the <id name="x"/> shorthand nor the attributes of API 30 and later.
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  libs+=(-S "$d/res")
done
extra=$(printf '%s:' "${pkgs[@]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${libs[@]}" \
  -A src/main/assets --extra-packages "${extra%:}" -J $t/gen -F $t/app.ap_
rm $t/gen/com/evdevel/app/R.java
cat > $t/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
EOF
