#!/bin/bash
# Builds the plug-in, assembles an Eclipse IDE workbench from the bundles Maven fetched, and starts it.
#   ./eclipse.sh [workspace]   the workbench with the plug-in (workspace default: target/workspace)
#   ./eclipse.sh test          the same workbench under xvfb-run, with the test bundle; exits non-zero on a failure
set -eo pipefail
cd "$(dirname "$0")"
root=$PWD
mvn -B -q package
t=$root/target
rm -rf "$t/wrap" "$t/configuration" && mkdir -p "$t/wrap" "$t/configuration"

# wrap NAME VERSION JAR...: plain jars unzipped into one folder bundle that exports every package with a class
wrap() {
    local n=$1 d=$t/wrap/$1 v=$2; shift 2
    mkdir -p "$d" && for j in "$@"; do unzip -qo "$j" -x "META-INF/*" -d "$d" || true; done
    local pkgs=$(cd "$d" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' |
        sed 's/^org\.w3c\.css\.sac\(\.helpers\)\?$/&;version="1.3.0"/' | paste -sd,)
    mkdir -p "$d/META-INF"
    printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\n' \
        "$n" "$v" "$pkgs" > "$d/META-INF/MANIFEST.MF"
}
b=$t/bundles
wrap org.apache.batik.css 1.17.0 $b/batik-*.jar $b/xmlgraphics-commons-*.jar $b/xml-apis-ext-*.jar $b/commons-logging-*.jar
wrap org.apache.commons.jxpath 1.3.0 $b/commons-jxpath-*.jar
bundles=$(ls -d $b/org.* $b/bc* $b/commons-io-* $b/icu4j-* $b/jakarta.* $b/jna-* $b/xz-* $b/osgi.* $t/wrap/* $t/com.eldefen.cppdepend-*[0-9].jar | grep -v 'org.eclipse.osgi-\|launcher')
data=${1:-$t/workspace}
if [ "$1" = test ]; then
    wrap org.junit 4.13.2 $b/junit-*.jar $b/hamcrest-core-*.jar
    bundles="$bundles $t/wrap/org.junit $t/com.eldefen.cppdepend-*-tests.jar"
    data=$t/test-workspace && rm -rf "$data"
fi
{
    printf 'osgi.bundles='
    for f in $bundles; do
        case $f in
            *felix.scr*|*equinox.event*|*equinox.common*) s=@2:start ;;
            *core.runtime*) s=@start ;;
            *) s= ;;
        esac
        printf 'reference:file:%s%s,' "$f" "$s"
    done
    printf '\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n'
} > "$t/configuration/config.ini"

# the launcher finds the framework as plugins/org.eclipse.osgi_<version>.jar, and ends the JVM when the workbench closes
mkdir -p $b/plugins && for f in $b/org.eclipse.osgi-*.jar; do n=$(basename "$f"); ln -sf "$f" "$b/plugins/${n/-/_}"; done
run=(java -Dcppdepend.stubs="$root/stubs" -jar $b/org.eclipse.equinox.launcher-*.jar -configuration "$t/configuration" -data "$data" -clean -consoleLog)
xvfb=(xvfb-run -a -s '-screen 0 1280x1024x24')
if [ "$1" = test ]; then
    timeout 600 "${xvfb[@]}" "${run[@]}" 2>&1 | tee "$t/test.log"
    grep -Eq '^[0-9]+ passed, 0 failed$' "$t/test.log"
elif [ -n "$DISPLAY" ]; then
    exec "${run[@]}"
else
    exec "${xvfb[@]}" "${run[@]}"
fi
