#!/usr/bin/env bash
# Starts a local MariaDB on loopback (data under /tmp), creates the database and user that
# conf/rtbclient-global.properties names, and loads the MySQL schema and the sample data.
# Run from the project's root: bash scripts/start-mariadb.sh
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DATA=${RTB_MARIADB_DIR:-/tmp/rtb-mariadb}
SOCK=$DATA/mysqld.sock
SQL=$ROOT/001_realtimebiz/src/main/resources/sql/mysql
client() { mariadb --socket="$SOCK" -uroot "$@"; }

if ! client -e 'select 1' >/dev/null 2>&1; then
  if [ ! -d "$DATA/db" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --user=root --datadir="$DATA/db" --lower-case-table-names=1 >/dev/null
  fi
  mariadbd --user=root --datadir="$DATA/db" --socket="$SOCK" --bind-address=127.0.0.1 --port=3306 \
    --lower-case-table-names=1 --pid-file="$DATA/mysqld.pid" --log-error="$DATA/error.log" &
  for i in $(seq 1 60); do client -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi

if ! client -e 'use rtbiz' >/dev/null 2>&1; then
  client -e "CREATE DATABASE rtbiz CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'rtb'@'localhost' IDENTIFIED BY 'rtb';
    CREATE USER IF NOT EXISTS 'rtb'@'127.0.0.1' IDENTIFIED BY 'rtb';
    GRANT ALL ON rtbiz.* TO 'rtb'@'localhost'; GRANT ALL ON rtbiz.* TO 'rtb'@'127.0.0.1';"
  client rtbiz < "$SQL/rtbiz.sql"
  client rtbiz < "$SQL/sample-data.sql"
fi
echo "MariaDB is up on 127.0.0.1:3306 (database rtbiz, user rtb)"
