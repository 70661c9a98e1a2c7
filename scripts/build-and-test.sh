#!/bin/sh
# Builds the project and runs its tests on this machine, as root: installs what is missing
# (MariaDB, exim4's sendmail), starts MariaDB, creates the database and the user that the settings
# name, loads db/schema.sql, runs "mvn -B test" and stops what it started.
set -e
cd "$(dirname "$0")/.."

setting() {
	# a setting as the programs see it: the environment, else the shipped default
	eval "v=\${$1:-}"
	[ -n "$v" ] || v=$(sed -n "s/^$1=//p" src/main/resources/mellevex/imsession/env.properties)
	printf '%s' "$v"
}

if ! dpkg -s mariadb-server exim4-daemon-light >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server exim4-daemon-light
fi

started=
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	mariadbd-safe --user=mysql >/dev/null 2>&1 &
	started=yes
	for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
stop() { [ -z "$started" ] || mariadb-admin shutdown; }
trap stop EXIT

db=$(setting DB_URL | sed 's|.*/||; s|?.*||')
user=$(setting DB_USER)
password=$(setting DB_PASSWORD)
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$db\`;
	CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
	GRANT ALL ON \`$db\`.* TO '$user'@'localhost';"
mariadb "$db" < db/schema.sql

# the local mailbox that the mail test delivers to
id imnotify >/dev/null 2>&1 || useradd -m imnotify

mvn -B test
