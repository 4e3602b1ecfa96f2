#!/bin/sh
# Stand-in for the SOY messenger helper (SOY信使小助手) that the E3 console starts and watches (an
# outside program this machine lacks). Plain stand-in: it only keeps running until it is stopped, so
# that the console's start (cmd.exe /c <home>/soy/soyhelper.cmd), its status watch and its stop can run.
# Copy it into the home: cp -r stubs/soy <home>/
exec tail -f /dev/null
