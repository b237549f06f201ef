#!/bin/bash
# Starts the stand-ins for the app's servers in the background: prosody (XMPP, port 5222) with
# stubs/prosody/prosody.cfg.lua, then the HTTP API stand-in stubs/api/server.py (port 80), and
# waits until both answer. What already answers is left running. Env: NORRO_HOST (address of
# both, default 127.0.0.1). Logs: /tmp/norrorel-api.log (holds the lines "OTP for NUMBER: 123456"),
# /tmp/norrorel-prosody/prosody.log. Data: /tmp/norrorel-api, /tmp/norrorel-prosody.
set -e
here=$(cd "$(dirname "$0")" && pwd)
export NORRO_HOST=${NORRO_HOST:-127.0.0.1}
export NORRO_API_PORT=${NORRO_API_PORT:-80}
export NORRO_API_DATA=${NORRO_API_DATA:-/tmp/norrorel-api}
export NORRO_PROSODY_DIR=${NORRO_PROSODY_DIR:-/tmp/norrorel-prosody}
export NORRO_STUBS_PROSODY=$here/prosody
API_LOG=${NORRO_API_LOG:-/tmp/norrorel-api.log}

up() { (exec 3<>"/dev/tcp/$NORRO_HOST/$1") 2>/dev/null; }
wait_port() {
  for _ in $(seq 150); do up "$1" && return 0; sleep 0.2; done
  echo "start.sh: nothing answers on $NORRO_HOST:$1 (see $2)" >&2; exit 1
}

mkdir -p "$NORRO_API_DATA" "$NORRO_PROSODY_DIR/data"
if ! up 5222; then
  run=
  if [ "$(id -u)" = 0 ]; then
    chown -R prosody:prosody "$NORRO_PROSODY_DIR"
    run="setpriv --reuid=prosody --regid=prosody --init-groups"
  fi
  nohup $run prosody --config "$here/prosody/prosody.cfg.lua" >>"$NORRO_PROSODY_DIR/console.log" 2>&1 &
fi
if ! up "$NORRO_API_PORT"; then
  nohup /usr/bin/python3 "$here/api/server.py" "$NORRO_HOST" "$NORRO_API_PORT" >>"$API_LOG" 2>&1 &
fi
wait_port 5222 "$NORRO_PROSODY_DIR/console.log"
wait_port "$NORRO_API_PORT" "$API_LOG"
echo "XMPP on $NORRO_HOST:5222, API on http://$NORRO_HOST:$NORRO_API_PORT/MessageApi/api/ (log $API_LOG)"
