#!/usr/bin/env bash
# Starts the stand-in for the app's Parse backend on this machine: PostgreSQL 15 (Debian's) in a
# private folder on 127.0.0.1, with a fresh database, then parse-server (server.js) on
# http://127.0.0.1:1337/parse. Returns once the server has created its classes and config.
# Needs `npm install` (or `npm ci`) run in this folder first. Stop both with stop.sh.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${MIVIVIA_RUN_DIR:-/tmp/mivivia-parse-server}
pgbin=/usr/lib/postgresql/15/bin
pgport=${MIVIVIA_PG_PORT:-54329}
as_postgres=()
[ "$(id -u)" = 0 ] && as_postgres=(runuser -u postgres --)

bash "$here/stop.sh" >/dev/null 2>&1 || true
mkdir -p "$run/pgdata" "$run/logs"
chmod 755 "$run"
if [ ! -f "$run/pgdata/PG_VERSION" ]; then
    [ "$(id -u)" = 0 ] && chown postgres "$run/pgdata"
    chmod 700 "$run/pgdata"
    "${as_postgres[@]}" "$pgbin/initdb" -D "$run/pgdata" -U postgres --auth-local=trust \
        --auth-host=scram-sha-256 -E UTF8 --locale=C.UTF-8 >"$run/initdb.log"
fi
"${as_postgres[@]}" "$pgbin/pg_ctl" -D "$run/pgdata" -l "$run/pgdata/server.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p $pgport -k $run/pgdata" start >/dev/null

psql=("${as_postgres[@]}" env PGOPTIONS=--client-min-messages=warning psql -h "$run/pgdata" -p "$pgport" -U postgres -q -v ON_ERROR_STOP=1)
"${psql[@]}" -c "DROP DATABASE IF EXISTS mivivia" -c "DROP ROLE IF EXISTS mivivia" \
    -c "CREATE ROLE mivivia LOGIN PASSWORD 'mivivia'" -c "CREATE DATABASE mivivia OWNER mivivia"

rm -f "$run/ready"
cd "$here"
MIVIVIA_RUN_DIR="$run" DATABASE_URI="postgres://mivivia:mivivia@127.0.0.1:$pgport/mivivia" \
    nohup node server.js >"$run/parse-server.log" 2>&1 &
echo $! >"$run/parse-server.pid"
for _ in $(seq 1 120); do
    if [ -f "$run/ready" ]; then
        echo "parse-server ready on http://127.0.0.1:1337/parse (log: $run/parse-server.log)"
        exit 0
    fi
    kill -0 "$(cat "$run/parse-server.pid")" 2>/dev/null || break
    sleep 0.5
done
echo "parse-server did not start; see $run/parse-server.log" >&2
tail -20 "$run/parse-server.log" >&2
exit 1
