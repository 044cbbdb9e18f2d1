#!/usr/bin/env bash
# Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests.
# Starts it in one step: installs PostgreSQL if missing, runs a private cluster on 127.0.0.1:54322
# (data in $STUB_PGDIR, default /tmp/dallalin-supabase-pg), recreates the database from
# supabase/schema.sql and stub.sql, installs the npm packages if missing and starts server.js on
# 127.0.0.1:54321 in the background (log and pid in .data/). Safe to run again: it restarts with an
# empty database and empty storage.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
DATA="${STUB_DATA_DIR:-$HERE/.data}"
PGDIR="${STUB_PGDIR:-/tmp/dallalin-supabase-pg}"
export STUB_PORT="${STUB_PORT:-54321}" PGPORT="${STUB_PGPORT:-54322}"
export PGHOST=127.0.0.1 PGUSER=postgres PGDATABASE=dallalin STUB_DATA_DIR="$DATA"

"$HERE/stop.sh" --server-only

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  echo "installing postgresql" >&2
  DEBIAN_FRONTEND=noninteractive apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ ! -s "$PGDIR/PG_VERSION" ]; then
  mkdir -p "$PGDIR"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDIR"
  as_pg "$PGBIN/initdb" -D "$PGDIR" -U postgres --auth=trust -E UTF8 >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDIR" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDIR" -l "$PGDIR/postgres.log" -w \
    -o "-p $PGPORT -k $PGDIR -c listen_addresses=127.0.0.1" start >/dev/null \
    || { tail -n 20 "$PGDIR/postgres.log" >&2; exit 1; }
fi

psql() { PGOPTIONS='-c client_min_messages=error' "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 "$@"; }
psql -d postgres -c "drop database if exists $PGDATABASE with (force)" -c "create database $PGDATABASE"
psql -f "$ROOT/supabase/schema.sql" -f "$HERE/stub.sql"

[ -d "$HERE/node_modules" ] || (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)

if (exec 3<>"/dev/tcp/127.0.0.1/$STUB_PORT") 2>/dev/null; then
  echo "port $STUB_PORT is already in use by another process" >&2; exit 1
fi
mkdir -p "$DATA"
rm -rf "$DATA/storage"
nohup node "$HERE/server.js" >"$DATA/server.log" 2>&1 </dev/null &
echo $! >"$DATA/server.pid"
for _ in $(seq 1 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$STUB_PORT") 2>/dev/null; then
    echo "supabase stand-in on http://127.0.0.1:$STUB_PORT (database on 127.0.0.1:$PGPORT)"
    exit 0
  fi
  kill -0 "$(cat "$DATA/server.pid")" 2>/dev/null || break
  sleep 0.1
done
echo "supabase stand-in did not start:" >&2
cat "$DATA/server.log" >&2
exit 1
