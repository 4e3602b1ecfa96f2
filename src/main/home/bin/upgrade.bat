#!/bin/sh
# Runs the updater (the console starts it with "cmd.exe /c upgrade.bat"): unpacks update/e3update.zip and
# applies its patch packages to this home; the result is written to update/upgrade.log, then printed.
home=$(cd "$(dirname "$0")/.." && pwd)
lib="$home/tomcat/webapps/ROOT/WEB-INF"
cd "$home/bin" || exit 1
java --add-opens java.base/jdk.internal.loader=ALL-UNNAMED -cp "$lib/classes:$lib/lib/*" com.e3.update.UpdateMain >"$home/update/upgrade.log" 2>&1
cat "$home/update/upgrade.log"
