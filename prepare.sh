# Unpacks the AARs, makes R for the app, its SDK and every AAR package with Debian's aapt, and writes
# the resource apk that Robolectric loads (target/resources.ap_).
set -e
cd target
rm -rf aar-x generated-sources/r; mkdir -p aar-x generated-sources/r classes
for f in aar/*.aar; do n=$(basename $f .aar); mkdir -p aar-x/$n; unzip -q -o $f -d aar-x/$n; done
# aapt reads ids only in the <item type="id"> form
sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' aar-x/*/res/values/values.xml
sed -i 's/"@id\//"@+id\//g' aar-x/*/res/layout*/*.xml
for n in aar-x/*; do if [ -f $n/classes.jar ]; then unzip -q -o $n/classes.jar -d classes -x 'META-INF/*'; fi; done
pkgs=$(for n in aar-x/*; do if [ -d $n/res ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml; fi; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $(for n in aar-x/*; do if [ -d $n/res ]; then echo -S $n/res; fi; done) -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs:com.evvania.kaltura.kmssdk -F resources.ap_
