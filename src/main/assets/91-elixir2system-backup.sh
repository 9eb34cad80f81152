#!/sbin/sh
#
# /system/addon.d/91-elixir2system-backup.sh
# Keeps the Elixir2System-*.apk copies in /system/app and /system/priv-app through a ROM update.
#

. /tmp/backuptool.functions

# Lists the copies below the given system folder, relative to it
list_files() {
  ( cd "$1" && ls app/Elixir2System-*.apk priv-app/Elixir2System-*.apk ) 2>/dev/null
}

case "$1" in
  backup)
    list_files $S | while read FILE; do
      backup_file $S/$FILE
    done
  ;;
  restore)
    list_files $C$S | while read FILE; do
      restore_file $S/$FILE
    done
  ;;
  pre-backup|post-backup|pre-restore|post-restore)
    # Nothing to do
  ;;
esac
