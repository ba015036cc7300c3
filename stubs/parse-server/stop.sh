#!/usr/bin/env bash
# Stops the stand-in for the app's Parse backend that start.sh started: parse-server, then
# PostgreSQL, each by its process id.
run=${MIVIVIA_RUN_DIR:-/tmp/mivivia-parse-server}
if [ -f "$run/parse-server.pid" ]; then
    pid=$(cat "$run/parse-server.pid")
    kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    rm -f "$run/parse-server.pid" "$run/ready"
fi
if [ -f "$run/pgdata/postmaster.pid" ]; then
    pid=$(head -1 "$run/pgdata/postmaster.pid")
    kill -INT "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
fi
exit 0
