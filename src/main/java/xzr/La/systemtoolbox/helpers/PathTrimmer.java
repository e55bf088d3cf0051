package xzr.La.systemtoolbox.helpers;

public class PathTrimmer {
    /**
     * Removes the last n "/"-separated segments: ("/system/app/Foo/Foo.apk", 1) gives "/system/app/Foo".
     */
    public String stripTrailingSegments(String path, int n) {
        for (int i = 0; i < n; i++) {
            path = path.substring(0, path.lastIndexOf('/'));
        }
        return path;
    }
}
