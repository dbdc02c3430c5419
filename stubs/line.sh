#!/bin/bash
# Makes the virtual serial line /dev/PORT with socat (as root) and starts the device stand-in,
# Device.java beside this script, on its far end until stopped:
#   bash stubs/line.sh PORT [OUT_DIR [SLOT ...]]
# Without OUT_DIR no device answers on the line.
port=$1
shift
end=${TMPDIR:-/tmp}/kimo8inst-$port
socat pty,raw,echo=0,link=/dev/$port pty,raw,echo=0,link=$end &
trap "kill $! 2>/dev/null" EXIT
while [ ! -e "$end" ]; do sleep 0.1; done
if [ $# -gt 0 ]; then java "$(dirname "$0")/Device.java" "$end" "$@"; else wait; fi
