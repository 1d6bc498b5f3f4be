#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path,
# compiles the app's and the libraries' resources together with Debian's aapt (R for the app
# and for each library package) and tells Robolectric where the compiled resources are.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
work=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar dir classes-dir
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  rm -rf "$work/$name"; mkdir -p "$work/$name"
  unzip -q -o "$aar" -d "$work/$name"
  [ -f "$work/$name/classes.jar" ] && { unzip -q -o "$work/$name/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  for jar in "$work/$name"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  return 0
}

res_dirs=(); packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
    res_dirs+=("$work/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

# aapt1 reads <attr name="android:..." format="..."/> in a declare-styleable as a redefinition.
for dir in "${res_dirs[@]}"; do
  find "$dir" -path '*values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" (name="android:)/<attr \1/g; s/(<attr name="android:[A-Za-z_]+") format="[^"]*"/\1/g' {} +
done

# Forward references to ids (@id/x declared later) fail in aapt1: declare every referenced id.
ids=$target/generated-res/values
mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  { grep -rhoE "@(\+)?id/[A-Za-z0-9_]+" src/main/res || true; } | sed -E 's/@\+?id\///' | sort -u |
    while read -r id; do echo "  <item type=\"id\" name=\"$id\"/>"; done
  echo '</resources>'
} > "$ids/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
args=(package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 26 --target-sdk-version 34
  --extra-packages "$extra" -M src/main/AndroidManifest.xml
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res)
for dir in "${res_dirs[@]}"; do args+=(-S "$dir"); done
args+=(-S "$target/generated-res")
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf "$gen"; mkdir -p "$gen"
aapt "${args[@]}" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.com.mujipassport.android.app
PROPS
