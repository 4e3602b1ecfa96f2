#!/bin/sh
# Stops the web server that runtomcat.cmd started.
home=$(cd "$(dirname "$0")/.." && pwd)
pidfile="$home/tomcat/jetty.pid"
[ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null
rm -f "$pidfile"
exit 0
