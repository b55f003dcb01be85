#!/bin/sh
# Stand-in for the sensor board on COM3: socat makes a pseudo-terminal linked as ./COM3 in the
# directory it is started from and forwards standard input to it, so each line typed or piped in,
# such as "745.3 23.5" (pressure, then temperature), reaches the sketch as one serial line.
exec socat -u STDIN PTY,link=COM3,raw,echo=0
