#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt: unpacks each AAR (its classes go to
# target/classes), packages src/main/res with the AARs' res into target/app.ap_ and compiles
# the libraries' R classes. The committed R.java stays the app's R.
set -e
cd target
S=() P=()
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J gen -F app.ap_
rm gen/com/example/seb/R.java
javac -nowarn -d classes $(find gen -name R.java)
