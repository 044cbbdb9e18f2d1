#!/usr/bin/env bash
# Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests.
# Stops server.js and its PostgreSQL cluster (with --server-only, only server.js).
set -uo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${STUB_DATA_DIR:-$HERE/.data}"
PGDIR="${STUB_PGDIR:-/tmp/dallalin-supabase-pg}"

if [ -f "$DATA/server.pid" ]; then
  pid="$(cat "$DATA/server.pid")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$DATA/server.pid"
fi
[ "${1:-}" = "--server-only" ] && exit 0

PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)"
if [ -n "$PGBIN" ] && [ -s "$PGDIR/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDIR" -m fast stop >/dev/null 2>&1
  else "$PGBIN/pg_ctl" -D "$PGDIR" -m fast stop >/dev/null 2>&1; fi
fi
exit 0
