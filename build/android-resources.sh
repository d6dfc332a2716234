#!/usr/bin/env bash
# Makes R and the resource apk with Debian's aapt from src/main/res and the AARs' resources, and
# puts the AARs' classes into target/classes (no Android Gradle plugin runs here).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
done
# Old aapt wants <item type="id"> where AARs write <id>.
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' $t/aar/*/res/values*/*.xml 2>/dev/null || true
# Debian's framework-res is API 29 and lacks android:lStar.
mkdir -p $t/lstar/res/values
cp build/lstar.xml $t/lstar/res/values/
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
res=() packages=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res") && packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -J $t/r -F $t/meditorium.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 | grep -v 'entry index' || true
[ -f $t/r/com/braleto/meditorium/R.java ]
javac -nowarn -d $t/classes $(find $t/r -name R.java)
# Where Robolectric finds the app's manifest and resources.
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.braleto.meditorium\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/meditorium.apk" > $t/test-classes/com/android/tools/test_config.properties
