package xzr.La.systemtoolbox.utils.process;

public class RootStatus {
    /** 0 when su gives a root shell, 2 when root is missing or refused. */
    public static int getStatus() {
        return ShellUtil.oldrun("id -u", true).trim().equals("0") ? 0 : 2;
    }
}
