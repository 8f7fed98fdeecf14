#!/bin/sh
# Android steps that Maven has no plug-in for here. Run by the pom from the project root.
#   main: unpack each AAR of target/aar-files, put its classes on the class path (target/classes)
#         and compile the resources with aapt into R.java and target/resources.ap_.
#   test: put the classes of the test-scope AARs (target/test-aar-files) into target/test-classes.
set -e
unpack() { # $1 folder of AARs, $2 folder that receives their classes
    mkdir -p "$2" target/aars
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aars/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip answers 11 when the jar has no META-INF to leave out
            [ ! -e "$jar" ] || unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
        done
    done
}
if [ "$1" = test ]; then
    unpack target/test-aar-files target/test-classes
    exit 0
fi
unpack target/aar-files target/classes
res="-S src/main/res"
packages=com.cc.promote
for dir in target/aars/*; do
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/aapt -F target/resources.ap_
