#!/usr/bin/env bash
# Run by Maven before compiling: does what the Android build would. It unpacks the AARs' classes
# (Robolectric's own test AARs into the test classes), links the app's and the AARs' resources
# with Debian's aapt2 into the resource apk that Robolectric reads, compiles the AARs' R classes
# (the app keeps its committed R.java) and tells Robolectric where the apk and manifest are.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf android && mkdir -p android/aar android/r classes test-classes/com/android/tools
overlays=() packages=()
for aar in aars/compile/*.aar aars/runtime/*.aar; do
    dir=android/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        overlays+=(-R "$dir.zip")
    fi
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in aars/test/*.aar; do
    unzip -p "$aar" classes.jar > android/test-classes.jar
    unzip -qo android/test-classes.jar -d test-classes
done
aapt2 compile --dir ../src/main/res -o android/app.zip
aapt2 link -o android/resources.apk -I "$framework" --manifest ../src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R android/app.zip \
    --java android/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -r android/r/com/example/vfcashgateway
javac -nowarn --release 17 -d classes $(find android/r -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/android/resources.apk
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.example.vfcashgateway
PROPERTIES
