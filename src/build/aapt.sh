#!/bin/sh
# Run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the classpath, and makes R and the resource apk with Debian's aapt.
set -e
cd target
res=""
packages=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
        done
        # aapt 1 does not know aapt2's <id name="x"/> shorthand.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
        fi
    fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
# Robolectric finds the app's manifest and resources through this file.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.weltera.player\n' \
    "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
