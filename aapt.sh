#!/bin/bash
# Called by pom.xml with the paths of the AAR dependencies: unpacks each into target/aar, puts its
# classes in target/classes, links all resources with Debian's aapt into target/gpsconnected.apk
# and R classes, and writes the test config through which Robolectric finds them.
set -e
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$@"; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id> tag in values.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g'
        res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/gpsconnected.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/gpsconnected.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.syvivia.gpsconnected
END
