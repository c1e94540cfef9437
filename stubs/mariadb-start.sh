#!/usr/bin/env bash
# Stand-in for the metadata MySQL server: Debian's MariaDB on 127.0.0.1:3306, with database ${1:-metadata} freshly created from src/main/resources/metadata.sql and user loader/loader.
set -euo pipefail
cd "$(dirname "$0")/.."
DB="${1:-metadata}"
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadbd.log 2>&1 &)
    for _ in $(seq 60); do
        mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin --protocol=socket ping >/dev/null
fi
# The sessions use the programs' time zone, the defaultTimeZoneId LocalEnv seeds, as on the platform; named zones need the zone tables.
[ "$(mariadb --protocol=socket -N -e 'SELECT COUNT(*) FROM mysql.time_zone_name')" != 0 ] \
    || mariadb-tzinfo-to-sql /usr/share/zoneinfo 2>/dev/null | mariadb --protocol=socket mysql
mariadb --protocol=socket <<SQL
SET GLOBAL time_zone = 'Asia/Shanghai';
DROP DATABASE IF EXISTS \`$DB\`;
CREATE DATABASE \`$DB\` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'loader'@'localhost' IDENTIFIED BY 'loader';
CREATE USER IF NOT EXISTS 'loader'@'127.0.0.1' IDENTIFIED BY 'loader';
GRANT ALL PRIVILEGES ON *.* TO 'loader'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'loader'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mariadb --protocol=socket "$DB" < src/main/resources/metadata.sql
echo "MariaDB on 127.0.0.1:3306, database $DB loaded"
