#!/bin/sh
# Prepares what Maven can't do alone for this Android app, then the pom builds and tests it:
#  1. installs the aar type handler that .mvn/extensions.xml loads (tools/aar-handler);
#  2. for every AAR dependency, installs its classes.jar as the jar of the same coordinates in the
#     local repository and keeps its res/ and package name under build/aars for aapt;
#  3. runs Debian's aapt over src/main/res and the AARs' res: com.dallalin.app.R, the libraries'
#     R classes, and the resource package Robolectric loads (build/test-config).
set -eu
cd "$(dirname "$0")/.."
REPO=$(mvn -v >/dev/null && printf '%s' "${MAVEN_REPO:-$HOME/.m2/repository}")
B=build
mkdir -p $B

ext=$REPO/com/dallalin/build/aar-handler/1
if [ ! -f "$ext/aar-handler-1.jar" ]; then
  mkdir -p "$ext"
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>com.dallalin.build</groupId><artifactId>aar-handler</artifactId><version>1</version></project>\n' > "$ext/aar-handler-1.pom"
  (cd tools/aar-handler && jar cf "$ext/aar-handler-1.jar.part" META-INF) && mv "$ext/aar-handler-1.jar.part" "$ext/aar-handler-1.jar"
fi

# $1: build/aars/<group>:<artifact>:jar:<version>, holding the AAR's classes.jar
install_jar() {
  c=${1##*/}; g=${c%%:*}; v=${c##*:}; a=${c#*:}; a=${a%%:*}
  dir=$REPO/$(echo "$g" | tr . /)/$a/$v
  cmp -s "$1/classes.jar" "$dir/$a-$v.jar" || cp "$1/classes.jar" "$dir/$a-$v.jar"
  grep -qs "^$a-$v.jar>=" "$dir/_remote.repositories" || echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
}

mvn -B -q dependency:tree -DoutputType=tgf -DoutputFile=$B/deps.tgf
# tgf node lines: "<id> group:artifact:type:version:scope"
awk 'NF==2 && $1 ~ /^[0-9]+$/ {print $2}' $B/deps.tgf | sort -u > $B/deps.txt
if ! cmp -s $B/deps.txt $B/aars/deps.txt; then
  rm -rf $B/aars && mkdir -p $B/aars
  for coord in $(cat $B/deps.txt); do
    g=${coord%%:*}; rest=${coord#*:}; a=${rest%%:*}; rest=${rest#*:}; t=${rest%%:*}; rest=${rest#*:}; v=${rest%%:*}
    dir=$REPO/$(echo "$g" | tr . /)/$a/$v
    if [ "$t" = aar ] || grep -qs '<packaging>aar</packaging>' "$dir/$a-$v.pom"; then
      echo "$g:$a:$v" >> $B/aars/list
    fi
  done
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    sort -u $B/aars/list | awk -F: '{printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n",$1,$2,$3}'
    echo '</dependencies></project>'
  } > $B/aars/pom.xml
  # Outside the project, where .mvn/extensions.xml would turn the aar type back into jar.
  tmp=$(mktemp -d) && cp $B/aars/pom.xml "$tmp"
  (cd "$tmp" && mvn -B -q -Dmaven.repo.local="$REPO" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$OLDPWD/$B/aars/files" -Dmdep.prependGroupId=true)
  rm -rf "$tmp"
  for coord in $(sort -u $B/aars/list); do
    g=${coord%%:*}; rest=${coord#*:}; a=${rest%%:*}; v=${rest#*:}
    out=$B/aars/$g:$a:jar:$v
    mkdir -p "$out"
    (cd "$out" && unzip -qo "../files/$g.$a-$v.aar" classes.jar AndroidManifest.xml R.txt 'res/*' 'libs/*' 2>/dev/null || true)
    for lib in "$out"/libs/*.jar; do
      [ -f "$lib" ] && (mkdir -p "$out/x" && cd "$out/x" && unzip -qo "../libs/$(basename "$lib")" && jar uf ../classes.jar .)
    done
    # An AAR without classes may be the anchor of a Kotlin multiplatform root whose jar Maven
    # fetches itself; it is installed below only if no such jar exists.
    unzip -l "$out/classes.jar" 2>/dev/null | grep -q '\.class$' && install_jar "$out"
  done
  # Maven fetches the jars it finds; an AAR left without one gets its classes.jar.
  mvn -B -q dependency:resolve -DincludeScope=test > $B/aars/resolve.log 2>&1 || true
  for coord in $(sort -u $B/aars/list); do
    g=${coord%%:*}; rest=${coord#*:}; a=${rest%%:*}; v=${rest#*:}
    [ -f "$REPO/$(echo "$g" | tr . /)/$a/$v/$a-$v.jar" ] || install_jar "$B/aars/$g:$a:jar:$v"
  done
  cp $B/deps.txt $B/aars/deps.txt
fi

# R and the resource package. Copies of the AARs' res get two fix-ups Debian's aapt needs.
rm -rf $B/res $B/generated/r && mkdir -p $B/res $B/generated/r $B/test-config/com/android/tools
set -- -S src/main/res
pkgs=
for out in $B/aars/*:*; do
  [ -d "$out/res" ] || continue
  name=${out##*/}; cp -r "$out/res" "$B/res/$name"
  grep -rlZ -e '<id name=' -e 'android:lStar' "$B/res/$name" | xargs -0r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; /<attr name="android:lStar"\s*\/>/d'
  set -- "$@" -S "$B/res/$name"
  [ -s "$out/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "$@" --extra-packages "${pkgs#:}" \
  -J $B/generated/r -F $B/resources.ap_
# android:lStar (API 31) is not in the framework-res aapt links against: alias androidx.core's index.
for r in $(grep -rl 'ColorStateListItem_lStar' $B/generated/r); do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    sed -i -E 's/^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static\2 int ColorStateListItem_android_lStar=\3;/' "$r"
done
cat > $B/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$B/resources.ap_
android_custom_package=com.dallalin.app
PROPS
