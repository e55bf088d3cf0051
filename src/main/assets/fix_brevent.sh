#!/system/bin/sh
# Fix after the patch: the patched services.jar gets the system files' mode and SELinux label back,
# and its old compiled code (odex, vdex, oat) goes, so the system compiles it anew at the next boot.
mount -o rw,remount /system
chmod 644 /system/framework/services.jar
chcon u:object_r:system_file:s0 /system/framework/services.jar
rm -f /system/framework/oat/*/services.* /system/framework/*/services.odex /system/framework/*/services.vdex
echo "修复完成，请重启设备"
