#!/system/bin/sh
# 性能：各核心的最高频率设为其最高频率
for c in /sys/devices/system/cpu/cpu[0-9]*/cpufreq
do
    cat $c/cpuinfo_max_freq > $c/scaling_max_freq
done
