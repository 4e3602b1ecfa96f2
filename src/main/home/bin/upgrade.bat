#!/bin/sh
# Runs the updater (the console starts it with "cmd.exe /c upgrade.bat"): unpacks update/e3update.zip and
# applies its patch packages to this home; the result is printed and written to update/upgrade.log.
home=$(cd "$(dirname "$0")/.." && pwd)
lib="$home/tomcat/webapps/ROOT/WEB-INF"
cd "$home/bin" || exit 1
java --add-opens java.base/jdk.internal.loader=ALL-UNNAMED -cp "$lib/classes:$lib/lib/*" com.e3.update.UpdateMain 2>&1 | tee "$home/update/upgrade.log"
