#!/bin/bash
# Puts the AARs' classes in target/classes; makes R and the resource apk with aapt.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen
for a in dependency/*.aar; do
	d=aar/$(basename $a .aar)
	unzip -q $a -d $d
	[ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
	[ ! -d $d/res ] || res="$res -S $d/res"
	pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J gen -F res.apk
