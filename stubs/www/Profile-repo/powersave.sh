#!/system/bin/sh
# 省电：各核心的最高频率设为其最低频率
for c in /sys/devices/system/cpu/cpu[0-9]*/cpufreq
do
    cat $c/cpuinfo_min_freq > $c/scaling_max_freq
done
