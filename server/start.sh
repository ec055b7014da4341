#!/usr/bin/env bash
# Starts the backend unless it is already up: PostgreSQL in its own data folder (as the postgres
# user, which it insists on) and parse-server (index.js); waits until both answer.
set -e
cd "$(dirname "$0")"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=/tmp/shady-pgdata
PGPORT=54329
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if ! $PGBIN/pg_isready -q -h 127.0.0.1 -p $PGPORT; then
  if [ ! -s $PGDATA/PG_VERSION ]; then
    mkdir -p $PGDATA
    [ "$(id -u)" != 0 ] || chown postgres $PGDATA
    as_postgres $PGBIN/initdb -D $PGDATA -U postgres --auth=trust >/dev/null
  fi
  as_postgres $PGBIN/pg_ctl -D $PGDATA -l $PGDATA/server.log -w \
    -o "-p $PGPORT -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null
fi
as_postgres psql -h 127.0.0.1 -p $PGPORT -U postgres -tAc \
  "SELECT 1 FROM pg_database WHERE datname = 'shady'" | grep -q 1 ||
  as_postgres createdb -h 127.0.0.1 -p $PGPORT -U postgres shady

health=http://127.0.0.1:1337/parse/health
if ! curl -fs $health >/dev/null; then
  nohup node index.js >server.log 2>&1 &
  for _ in $(seq 60); do curl -fs $health >/dev/null && break; sleep 1; done
fi
curl -fs $health >/dev/null || { cat server.log; exit 1; }
echo "backend up: parse-server on $health, PostgreSQL on 127.0.0.1:$PGPORT"
