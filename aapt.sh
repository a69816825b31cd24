#!/bin/sh
# Called by exec-maven-plugin (phase generate-sources, cwd = ${basedir}) right
# after maven-dependency-plugin copied every .aar dependency into target/aar/.
#  1. unpack each AAR; extract its classes.jar into target/classes (the one
#     directory on both the compile and the test classpath that we can fill);
#  2. aapt (v1): src/main/res + every AAR's res/ -> R.java for the app and for
#     every library package (AARs ship no R classes) + target/resources.ap_
#     (the binary resource apk Robolectric loads, see test_config.properties).
set -e
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/generated-sources/r $T/classes
S= P=
for f in $T/aar/*.aar; do
  d=$T/aar/x/$(basename $f .aar)
  unzip -q -o $f -d $d
  rm $f    # consumed: stale versions cannot pile up; the copy is redone each build
  [ ! -f $d/classes.jar ] || unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
# aapt1 rejects aapt2's shorthand <id name="x"/> (lifecycle, savedstate, glide)
grep -rl '<id ' $T/aar/x/*/res | xargs -r sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g'
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -A target/stub-assets \
  --extra-packages app${P} \
  -J $T/generated-sources/r -F $T/resources.ap_
