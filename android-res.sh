#!/bin/sh
# Build step run by Maven at generate-sources (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied into target/aar, puts their classes on the main or test class
# path, and has Debian's aapt make the R classes and the resource package Robolectric reads.
# Argument: the framework-res.apk to link against.
set -e
framework=$1
target=target
rm -rf $target/aar/x
mkdir -p $target/aar/x $target/classes $target/test-classes $target/generated-sources/r $target/aapt

res_args=""
packages=""
for aar in $target/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/x/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$target/aar/main/$name.aar" ]; then classes=$target/classes; else classes=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$target/classes" ] || continue
    [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="${packages:+$packages:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res $res_args -A src/main/assets \
    -J $target/generated-sources/r --extra-packages "$packages" \
    -F $target/aapt/resources.ap_
