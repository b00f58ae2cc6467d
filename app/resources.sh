#!/bin/sh
# Resources step: Debian's aapt makes R (final ids) for the app and the library R packages,
# and the resource file that Robolectric reads, with test_config.properties pointing at it.
set -e
app=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$app/.." && pwd)
dir="${1:-target}"
out="$app/$dir"
mkdir -p "$out/generated-sources/r" "$out/assets" "$out/test-classes/com/android/tools"
if [ -d "$top/src/main/assets" ]; then cp -r "$top/src/main/assets/." "$out/assets/"; fi
res="-S $top/src/main/res"
for d in "$top"/aars/$dir/aar/*/res; do
  [ -d "$d" ] && res="$res -S $d"
done
packages=android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.transition:android.support.v7.cardview:com.github.rahatarmanahmed.cpv:com.onesignal:org.zenvevex.neshan
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" $res -A "$out/assets" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=org.zenvevex.neshan.karaj
PROPS
