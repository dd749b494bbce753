#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes into
# target/classes, the test-only ones into target/test-classes) and makes R and the resource apk
# with Debian's aapt, then tells Robolectric where the manifest and the apk are.
set -euo pipefail
t=target
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
n=0
for list in aars test-aars; do
    out=$t/classes
    [ $list = test-aars ] && out=$t/test-classes
    for aar in $(tr ':' ' ' < $t/$list.txt); do
        n=$((n + 1))
        d=$t/aar/$n
        unzip -qo "$aar" -d $d
        for jar in $d/classes.jar $d/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
        done
        [ -n "$(ls -A $d/res 2>/dev/null)" ] && res+=(-S $d/res)
        [ -d $d/assets ] && cp -r $d/assets/. $t/assets/
        pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.meldania.md5checker
END
