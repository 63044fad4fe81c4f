#!/usr/bin/env bash
# Builds the Android side of the app with Debian's aapt (run by the Maven build, after the AARs are
# copied into target/aar): each AAR is unpacked and its classes go into target/classes, the app's
# res/ and the AARs' res/ are compiled into target/resources.ap_ (what Robolectric loads), and the
# library R classes are generated. The app's own generated R is dropped: src/main/java holds the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=(-S src/main/res)
packages=()
for file in target/aar/*.aar; do
  aar=target/aar/$(basename "$file" .aar)/
  rm -rf "$aar" && unzip -q "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  [ -d "$aar"res ] || continue
  # What this aapt does not read in these AARs: <id/> items, android:lStar (newer than Debian's
  # framework resources; a plain attribute of the same field name stands in, never set), forward
  # @id references, and one attribute of material's time picker.
  find "$aar"res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' {} +
  if [ -d "$aar"res/layout ] && grep -q 'package="com.google.android.material"' "$aar"AndroidManifest.xml; then
    sed -i 's#"@id/#"@+id/#g' "$aar"res/layout*/*.xml
    sed -i 's#app:barrierMargin="[^"]*"##' "$aar"res/layout*/material_timepicker_dialog.xml
  fi
  res+=(-S "$aar"res)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -F target/resources.ap_ -J "$gen" --auto-add-overlay --extra-packages "$extra"
rm -f "$gen"/com/garvinor/sportstoto/R.java
