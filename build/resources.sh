#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes onto the class path, resources for aapt), then packages
# the app's and the libraries' resources with Debian's aapt: the libraries get their R classes,
# Robolectric reads the manifest and resources from target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars" "$target/aapt-r"
mkdir -p "$target/aars" "$target/aapt-r" "$target/classes" "$target/test-classes/com/android/tools"
public_attrs=$(aapt dump resources "$framework" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u)
packages=()
resource_dirs=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$(cd - >/dev/null && realpath "$aar")")
  for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$target/classes" && jar xf "$(realpath "$OLDPWD/$jarfile")")
  done
  if [ -d "$dir/res" ]; then
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] || continue
      sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$values"
      for attr in $(grep -o 'name="android:[A-Za-z0-9_]*"' "$values" | sed 's/name="android:\(.*\)"/\1/' | sort -u); do
        grep -qx "$attr" <<<"$public_attrs" || sed -i "/name=\"android:$attr\"/d" "$values"
      done
    done
    resource_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resource_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/aapt-r" -F "$target/resources.ap_"
# The app's own R.java is hand-written in src/main/java.
rm -f "$target/aapt-r/app/ralritix/drop/R.java"
# androidx.core reads the styleable index of android:lStar, which the framework above lacks.
core_r="$target/aapt-r/androidx/core/R.java"
if ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i 's/\(public static final int ColorStateListItem_lStar=\([0-9]*\);\)/\1\n        public static final int ColorStateListItem_android_lStar=\2;/' "$core_r"
fi
echo "android_resource_apk=$(realpath "$target/resources.ap_")" > "$target/test-classes/com/android/tools/test_config.properties"
