#!/bin/bash
# Builds the plug-in, assembles an Eclipse 2024-09 IDE from the bundles on Maven Central (ide/pom.xml)
# with the plug-in installed, and starts its workbench (Java perspective).
# usage: ide/run.sh [workspace-dir]     (env MVN_OPTS / EXTRA_JAVA_OPTS for more flags)
set -e
D=$(cd "$(dirname "$0")" && pwd); R=$(dirname "$D"); E=$D/eclipse; P=$E/plugins; WS=$(realpath -m "${1:-$D/workspace}")
mvn -q -B -f "$R/pom.xml" -DskipTests package ${MVN_OPTS:-}
rm -rf "$E"; mkdir -p "$P" "$E/configuration" "$WS"
mvn -q -B -f "$D/pom.xml" dependency:copy-dependencies -DoutputDirectory="$P" ${MVN_OPTS:-}
mv "$P"/biz.aQute.bnd-*.jar "$E/bnd.jar"; cp "$R"/target/de.dravavik.accessModifierModifier-*.jar "$P"/
printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=${Bundle-Version}\n-noimportjava: true\n-nouses: true\n' > "$E/wrap.bnd"
B=""
for j in "$P"/*.jar; do
  f=$(basename "$j" .jar); a=${f%-*}; v=${f##*-}   # artifactId, version
  # plain jars become bundles
  if ! unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' || [ "$a" = commons-jxpath ]; then
    b=$a; case $a in batik-*) b=org.apache.batik.${a#batik-} ;; commons-jxpath) b=org.apache.commons.jxpath ;; esac
    java -jar "$E/bnd.jar" wrap -f -b "$b" -v "$v" -p "$E/wrap.bnd" -o "$j.w" "$j" && mv "$j.w" "$j"
  fi
  case $a in
    org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) s=@2:start ;;
    org.eclipse.core.runtime) s=@start ;;
    *) s= ;;
  esac
  B="$B${B:+,}reference:file:$j$s"
done
echo org.eclipse.ui/defaultPerspectiveId=org.eclipse.jdt.ui.JavaPerspective > "$E/customization.ini"
printf '%s\n' "osgi.bundles=$B" osgi.bundles.defaultStartLevel=4 "osgi.install.area=file:$E/" \
  eclipse.application=org.eclipse.ui.ide.workbench "eclipse.pluginCustomization=$E/customization.ini" \
  > "$E/configuration/config.ini"
echo "run.sh: launching Eclipse"   # exit code 23/24 = restart requested (File > Restart)
while java -Duser.home="$D/home" -Dosgi.framework="file:$(ls "$P"/org.eclipse.osgi-*.jar)" ${EXTRA_JAVA_OPTS:-} \
    -jar "$P"/org.eclipse.equinox.launcher-*.jar -configuration "$E/configuration" -data "$WS" -consoleLog
  [[ $? =~ ^2[34]$ ]]; do :; done
