#!/bin/bash
# Puts the AARs' classes on the class path and makes R (and the resource package Robolectric
# reads) with Debian's aapt. Run by Maven in generate-sources, from the project's root.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() packages=()
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	unzip -qqo "$aar" classes.jar -d $T/aar-res/$name 2>/dev/null || [ $? = 11 ]
	if [ -f $T/aar-res/$name/classes.jar ]; then
		(cd $T/classes && unzip -qqo ../aar-res/$name/classes.jar -x 'META-INF/*') 2>/dev/null || [ $? = 11 ]
	fi
	unzip -qqo "$aar" 'res/*' AndroidManifest.xml -d $T/aar-res/$name 2>/dev/null || [ $? = 11 ]
	if [ -d $T/aar-res/$name/res ] && [ -n "$(ls -A $T/aar-res/$name/res)" ]; then
		res_args+=(-S $T/aar-res/$name/res)
		packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-res/$name/AndroidManifest.xml | head -1))
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-A src/main/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torvabex.izicabpro
PROPS
