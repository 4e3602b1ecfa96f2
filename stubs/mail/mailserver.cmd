#!/bin/sh
# Stand-in for the mail server that the E3 console starts and watches (an outside program this
# machine lacks). Plain stand-in: it only keeps running until it is stopped, so that the console's
# start (cmd.exe /c <home>/mail/mailserver.cmd), its status watch and its stop can run.
# Copy it into the home: cp -r stubs/mail <home>/
exec tail -f /dev/null
