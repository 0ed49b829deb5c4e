#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and generates R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aars/$name
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	fi
	if [ -f "$dir/classes.jar" ]; then
		if [ "$name" = monitor ]; then out=$T/test-classes; else out=$T/classes; fi
		unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
	-S $T/aars/appcompat-v7/res -S $T/aars/recyclerview-v7/res -S $T/aars/support-compat/res \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -A src/main/assets \
	-0 wav -F $T/resources.ap_ \
	--extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat
