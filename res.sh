#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) right after dependency:list wrote
# target/aars.txt. Does what Maven cannot:
#  1. unzips every AAR's classes.jar (+ libs/*.jar) into target/classes (test-scoped AARs into
#     target/test-classes), so kotlinc and surefire see them;
#  2. links ONE resource table from the app's res/ and every AAR's res/ with aapt1;
#  3. compiles an R class for the app and for every AAR package, all with the same ids;
#  4. writes Robolectric's com/android/tools/test_config.properties (binary resources mode).
set -eu
T=$PWD/target
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
rm -rf "$T/aar" "$T/r"
mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=""; PKGS=""
# aars.txt lines: "   group:artifact:aar:version:scope:/path/artifact.aar"
sed -n 's/^ *\([^:]*\):\([^:]*\):aar:[^:]*:\([a-z]*\):\(.*\.aar\).*/\1.\2 \3 \4/p' "$T/aars.txt" > "$T/aar/list"
while read -r name scope file; do
  d=$T/aar/$name
  unzip -qo "$file" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done < "$T/aar/list"
# The only two things aapt1 (Android 10) rejects in today's AAR resources:
#  - aapt2's <id name="x"/> shorthand ("Found tag id where item is expected") -> <item type="id" name="x"/>
#  - android:lStar (API 31) declared in androidx.core's ColorStateListItem styleable ("unable to find
#    attribute android:lStar") -> a local float attr "android_lStar", which keeps the field name
#    R.styleable.ColorStateListItem_android_lStar that androidx.core's code reads.
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's|<id name=\("[^"]*"\)|<item type="id" name=\1|g' -e 's|</id>|</item>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
# aapt1 links against API 29, which has no android:dataExtractionRules (API 31): its copy of the
# manifest leaves that one attribute out (Robolectric reads the full manifest).
mkdir -p "$T/aapt"; sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
# First -S wins: the app's res overrides the libraries'.
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J "$T/r" -F "$T/resources.ap_"
# The app's own R.java is a source file (src/main/java): aapt's copy of it stays out, public.xml pins its ids.
rm -f "$T/r/$(echo "$APP_PKG" | tr . /)/R.java"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "res.sh: $(wc -l < "$T/aar/list") AARs, $(find "$T/r" -name R.java | wc -l) R classes"
