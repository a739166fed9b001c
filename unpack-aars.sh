#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path, makes R with Debian's aapt from the manifest,
# src/main/res and the AARs' res/, and tells Robolectric where the manifest and resources are.
set -e
res="" packages=""
for scope in main test; do
    out=target/classes; [ $scope = test ] && out=target/test-classes
    mkdir -p $out
    for aar in target/aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf $dir; unzip -qo $aar -d $dir
        [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $out
        [ $scope = main ] && [ -d $dir/res ] || continue
        # Debian's aapt does not know aapt2's <id name="x"/>.
        find $dir/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
        res="$res -S $dir/res"
        [ -s $dir/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
    done
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages ${packages#:} -J target/generated-sources/r -F target/resources.ap_
javac --release 17 -d target/classes $(find target/generated-sources/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
