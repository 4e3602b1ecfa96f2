#!/bin/sh
# Starts the web server (Jetty) on the console's webPort, serving tomcat/webapps/ROOT.
home=$(cd "$(dirname "$0")/.." && pwd)
port=$(sed -n 's/^webPort=//p' "$home/console/conf/config.properties" | tr -d '\r ')
cd "$home/tomcat" || exit 1
mkdir -p logs
nohup java -Dsmsbasehome="$home" -jar lib/jetty-runner.jar --host 0.0.0.0 --port "${port:-8080}" webapps/ROOT > logs/jetty.log 2>&1 &
echo $! > jetty.pid
