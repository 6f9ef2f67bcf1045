#!/usr/bin/env bash
# Puts the classes of every AAR dependency on the class path, links all resources with aapt into
# R (the app's package, each library's package and jp.soltara.tixpluslib) and a resource package,
# writes the config that Robolectric reads and the DataBindingComponent that data binding
# generates. Run by Maven in generate-sources.
# Usage: link-android.sh TARGET_DIR GEN_DIR
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aar"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

runtime=$(tr ':' '\n' < "$target/aar-runtime.txt")
all=$(tr ':' '\n' < "$target/aar-test.txt")

res_args=(-S "$base/src/main/res")
packages=jp.soltara.tixpluslib
for aar in $all; do
  name=$(basename "$aar" .aar)
  dir="$aars/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects three forms these AARs use: rewrite the unzipped copy.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]*\(name="android:\)#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  dest="$target/test-classes"
  if grep -qxF "$aar" <<< "$runtime"; then dest="$target/classes"; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valbelia.sp
EOF

# The data binding compiler generates this interface in every app module; this app has no binding
# adapters that need an instance, so it is empty.
mkdir -p "$gen/androidx/databinding"
printf 'package androidx.databinding;\n\npublic interface DataBindingComponent {\n}\n' \
  > "$gen/androidx/databinding/DataBindingComponent.java"
