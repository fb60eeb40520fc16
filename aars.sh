#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin fetched into
# $1, puts their classes in $2, and makes the libraries' R classes from their resources with
# Debian's aapt, as an Android build would.
set -e
aars=$1 classes=$2
mkdir -p "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -s "$dir/R.txt" ]; then
    # Debian's aapt knows ids only as <item type="id">, and its framework has no android:lStar.
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' "$dir"/res/values/values.xml
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
rm -rf "$aars/r" && mkdir -p "$aars/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$aars/r"
javac -nowarn -d "$classes" $(find "$aars/r" -name R.java)
