#!/bin/bash
# Builds Swf2Bmp2Avi, lays out its Equinox run time in target/rcp and starts it on $DISPLAY.
# Preferences, the plug-in's state and the last SWF path are kept in $SWF2BMP2AVI_DATA
# (default ~/.swf2bmp2avi), which lasts between runs.
set -e
cd "$(dirname "$0")"
ROOT=$PWD
mvn -q -B -DskipTests package
R=$ROOT/target/rcp
P=$R/plugins
rm -rf "$R"
mkdir -p "$P"
cp target/bundles/*.jar "$P/"
cp target/swf2bmp2avi-1.0.0.jar "$P/"
mv "$P"/org.eclipse.osgi-*.jar "$P/org.eclipse.osgi_3.19.0.jar"
rm -f "$P"/animal-sniffer-annotations-*.jar "$P"/batik-shared-resources-*.jar

# The plain jars from Maven Central that the platform needs as bundles (bnd wraps them).
wrap() { # jar symbolic-name version export-package
	printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nImport-Package: *;resolution:=optional\n-noimportjava: true\n' \
		"$2" "$3" "$4" >"$R/wrap.bnd"
	java -jar target/tools/biz.aQute.bnd.jar wrap -p "$R/wrap.bnd" -o "$P/$2.jar" "$P/$1"
	rm "$P/$1"
}
wrap batik-css-1.17.jar org.apache.batik.css 1.17.0 '*;version=1.17.0'
wrap batik-util-1.17.jar org.apache.batik.util 1.17.0 '*;version=1.17.0'
wrap batik-constants-1.17.jar org.apache.batik.constants 1.17.0 '*;version=1.17.0'
wrap batik-i18n-1.17.jar org.apache.batik.i18n 1.17.0 '*;version=1.17.0'
wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0 '*;version=2.9.0'
wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0 'org.w3c.css.sac*;version=1.3.0,org.w3c.dom.*;version=1.1.0'
wrap commons-logging-1.0.4.jar org.apache.commons.logging 1.0.4 '*;version=1.0.4'
wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0 '*;version=1.3.0'

bundles=""
for j in "$P"/*.jar; do
	n=$(basename "$j")
	case "$n" in
	org.eclipse.osgi_*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) n="$n@2:start" ;;
	org.eclipse.core.runtime-*) n="$n@4:start" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$n"
done
mkdir -p "$R/configuration"
cat >"$R/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=jp.quadevex.swf2bmp2avi.plugin.application
eclipse.product=jp.quadevex.swf2bmp2avi.plugin.product
INI

# Host stand-ins (see README): explorer on the PATH, ffplay as the player for .avi files.
export PATH="$ROOT/stubs:$PATH"
export XDG_DATA_DIRS="$ROOT/stubs:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}"
export NO_AT_BRIDGE=1 GDK_BACKEND=x11
exec java -jar target/tools/org.eclipse.equinox.launcher.jar -install "$R" -configuration "$R/configuration" \
	-data "${SWF2BMP2AVI_DATA:-$HOME/.swf2bmp2avi}" -consoleLog "$@"
