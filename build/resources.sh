#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar (classes into target/classes,
# test-only ones into target/test-classes), has Debian's aapt make R and the resource apk, and
# writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-res
res=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$t/aar-res/$name" && mkdir -p "$t/aar-res/$name"
    unzip -qo "$aar" 'classes.jar' 'res/*' -d "$t/aar-res/$name" 2>/dev/null || true
    unzip -qo "$t/aar-res/$name/classes.jar" -d $t/classes
    if [ -d "$t/aar-res/$name/res" ]; then res+=(-S "$t/aar-res/$name/res"); fi
done
for aar in $t/aar-test/*.aar; do
    unzip -p "$aar" classes.jar > $t/aar-test.jar
    unzip -qo $t/aar-test.jar -d $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages android.support.design:android.support.v7.preference:android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.transition:android.support.compat
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=org.syretra.app.tinycore
CONF
