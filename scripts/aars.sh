#!/usr/bin/env bash
# Maven downloads the AAR libraries (support library, Calligraphy) into target/aar but puts no AAR
# on a class path. This unpacks each one: its classes go into the build's class folder, and its
# resources are linked with the app's by aapt, which writes R for the app and for each library
# with resources, and the resources apk that Robolectric loads.
# Arguments: the project folder, the build folder, the class folder, the JDK and framework-res.apk.
set -euo pipefail
project=$1 build=$2 classes=$3 jdk=$4 framework=$5
resources=() packages=()
mkdir -p "$classes"
for aar in "$build"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && "$jdk/bin/jar" xf "$aar")
    (cd "$classes" && "$jdk/bin/jar" xf "$dir/classes.jar")
    if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m -J "$build/generated-sources/r" -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${resources[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -F "$build/resources.ap_"
