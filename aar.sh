#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AARs that the pom copies into
# target/aar, puts their classes into target/classes, and links the app's resources and theirs
# with aapt v1 into target/resources.ap_, writing and compiling an R for each library package.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/x $T/res
mkdir -p $T/aar/x $T/classes $T/generated-sources/r
# The app's res, with a public.xml that pins each value of the hand-kept R.java (aapt v1 reads it
# before the layouts, so each id is declared there too).
cp -r src/main/res $T/res
awk 'BEGIN { print "<resources>" } /static final class/ { t = $5 }
    /public static int/ { sub(";", "", $6); if (t == "id") print "<item type=\"id\" name=\"" $4 "\"/>"
        printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, $4, $6 }
    END { print "</resources>" }' src/main/java/com/ralsavik/notionnext/R.java > $T/res/values/public.xml
res=""
pkgs=""
for aar in $T/aar/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -n "$(ls "$d/res" 2>/dev/null)" ] || continue
    # What aapt v1 can't read: <id name=…/>, format= on android: attrs, ids only made by @+id.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    mkdir -p "$d/res/values"
    { echo '<resources>'
      grep -rhoE '@\+id/[A-Za-z0-9_]+' "$d/res" | sort -u | sed -E 's|@\+id/(.*)|<item type="id" name="\1"/>|'
      echo '</resources>'; } > "$d/res/values/aar_ids.xml"
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package androidx.appcompat --extra-packages "${pkgs#:}" \
    -J $T/generated-sources/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
