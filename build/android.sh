#!/usr/bin/env bash
# Run by Maven (antrun) before compiling: puts the classes of every AAR dependency on the class path,
# which Maven leaves off, and makes R for the app and each AAR package with Debian's aapt.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes
res=() pkgs=com.briralia.yslzhijia
for aar in $(grep -o '[^=]*\.aar$' $t/deps.properties); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d $d
  unzip -qo $d/classes.jar -d $t/classes
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] || continue
  # Debian's aapt reads no <id name=…/>, and its framework has no android:lStar.
  find $d/res -path '*/values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $t/gen -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
