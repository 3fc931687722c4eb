#!/usr/bin/env bash
# Prepara esta maquina: instala MariaDB y espeak-ng de los paquetes de Debian donde falten, arranca
# MariaDB, carga las bases (la del dialer es un stand-in, stubs/asterisk.sql), crea el usuario de
# las configuraciones de ejemplo y las carpetas que nombran. Se corre como root.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadb >/dev/null || ! command -v espeak-ng >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server espeak-ng >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start

mariadb < sql/bd_blaster_blastermanager.sql
mariadb < sql/bd_ivr.sql
mariadb < stubs/asterisk.sql
mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'blaster'@'localhost' IDENTIFIED BY 'blaster';
GRANT ALL ON bd_blaster_blastermanager.* TO 'blaster'@'localhost';
GRANT ALL ON bd_ivr.* TO 'blaster'@'localhost';
GRANT ALL ON asterisk.* TO 'blaster'@'localhost';
SQL

mkdir -p /var/lib/asterisk/sounds /home/BlasterManager/preview
