#!/usr/bin/env bash
# Sets up the admin and reports databases of the services middleware on a local MariaDB:
# installs MariaDB (Debian package mariadb-server) when it is missing, starts it when it is not
# running (without systemd), creates the two databases, the user, and the admin tables
# (src/main/resources/sql/admin-schema.sql), and once the server's own encryption key (server-key/). Safe to run again.
# Runs as root (or through sudo).
#
# Settings (environment variables; the defaults are the ones src/main/webapp/META-INF/context.xml uses):
#   MW_DB_ADMIN=mwadmin  MW_DB_REPORTS=mwreports  MW_DB_USER=mwadmin  MW_DB_PASSWORD=mwadmin
set -euo pipefail
cd "$(dirname "$0")/../../.."

ADMIN_DB=${MW_DB_ADMIN:-mwadmin}
REPORTS_DB=${MW_DB_REPORTS:-mwreports}
DB_USER=${MW_DB_USER:-mwadmin}
DB_PASSWORD=${MW_DB_PASSWORD:-mwadmin}
SCHEMA=src/main/resources/sql/admin-schema.sql
REPORTS_SCHEMA=src/main/resources/sql/reports-schema.sql

SUDO=""
if [ "$(id -u)" -ne 0 ]; then SUDO="sudo"; fi

if ! command -v mariadb >/dev/null 2>&1 || ! [ -x /usr/sbin/mariadbd ]; then
    echo "db-setup: installing mariadb-server"
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get update -q
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then
    echo "db-setup: starting MariaDB"
    if ! $SUDO service mariadb start; then
        # no init scripts: start the server directly
        $SUDO mkdir -p /run/mysqld
        $SUDO chown mysql:mysql /run/mysqld
        $SUDO sh -c 'nohup mysqld_safe >/dev/null 2>&1 &'
    fi
    for _ in $(seq 1 60); do
        if $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then break; fi
        sleep 1
    done
    $SUDO mariadb-admin ping --silent >/dev/null
fi

echo "db-setup: databases $ADMIN_DB and $REPORTS_DB, user $DB_USER"
$SUDO mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$ADMIN_DB\` CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS \`$REPORTS_DB\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
ALTER USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$ADMIN_DB\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$ADMIN_DB\`.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$REPORTS_DB\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$REPORTS_DB\`.* TO '$DB_USER'@'127.0.0.1';
-- storage databases (app id _ first part of the environment id) of the test storage app storetest: each
-- test makes and drops its own
GRANT ALL PRIVILEGES ON \`storetest\\_%\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`storetest\\_%\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

echo "db-setup: admin tables from $SCHEMA"
MYSQL_PWD="$DB_PASSWORD" mariadb -h 127.0.0.1 -P 3306 -u "$DB_USER" "$ADMIN_DB" < "$SCHEMA"
MYSQL_PWD="$DB_PASSWORD" mariadb -h 127.0.0.1 -P 3306 -u "$DB_USER" "$ADMIN_DB" -N -e 'SHOW TABLES' | tr '\n' ' '
echo
echo "db-setup: reports tables from $REPORTS_SCHEMA"
MYSQL_PWD="$DB_PASSWORD" mariadb -h 127.0.0.1 -P 3306 -u "$DB_USER" "$REPORTS_DB" < "$REPORTS_SCHEMA"
# the server's own encryption key (server.encryption.key of the classpath konyserver.properties): made once for
# this installation, copied by the build over the shipped file that has none
if [ ! -s server-key/konyserver.properties ]; then
    mkdir -p server-key
    printf 'server.encryption.key=%s\n' "$(od -An -N32 -tx1 /dev/urandom | tr -d ' \n')" > server-key/konyserver.properties
    echo "db-setup: server encryption key made in server-key/konyserver.properties"
fi
echo "db-setup: done"
