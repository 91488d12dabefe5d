/*
 * Loads the native MGridEngine library once, when the class is initialized, and exposes it through
 * one lazily created shared instance whose synchronized native methods cover downloads, streaming,
 * VTT conversion and the log path. If the library fails to load, getInstance returns null, so
 * callers must check for null or call isLoaded before using any native method. The two enums turn
 * the integer codes into named constants and return UnKnown for any value they do not list.
 */
package kr.co.belrator.mgrid;

public final class Downloader {
    private static final boolean LOADED;
    private static Downloader instance = null;

    static {
        boolean loaded;
        try {
            // Every Throwable is caught, including UnsatisfiedLinkError, so class initialization
            // never fails and LOADED is set to false instead.
            System.loadLibrary("MGridEngine");
            loaded = true;
        } catch (final Throwable th) {
            // 의도적으로 처리하지 않음
            loaded = false;
        }
        LOADED = loaded;
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    public static synchronized Downloader getInstance() {
        // When the library is missing, no instance is created and every caller gets null.
        if (!LOADED) {
            return null;
        }
        if (instance == null)
            instance = new Downloader();

        return instance;
    }

    /**
     * siteId is ignored, so this returns the same shared instance as the no-argument overload.
     */
    public static synchronized Downloader getInstance(final String siteId) {
        return getInstance();
    }

    /** 다운로드 시작 */
    public synchronized native int startDownload(final String downInfo);

    /** 다운로드 중단 */
    public synchronized native int stopDownload();

    /** 다운로드의 상태 정보 반환 */
    public synchronized native String getDownInfo();

    public synchronized native int pauseDownload();

    public synchronized native int resumeDownload();


    /** 스트리밍 시작 */
    public synchronized native String startStreaming(final String streamIn);

    /** 스트리밍 중지 */
    public synchronized native int stopStreaming();

    /** 스트리밍의 상태 정보 반환 */
    public synchronized native String getStreamInfo();

    public synchronized native int pauseStreaming();

    public synchronized native int resumeStreaming();

    public synchronized native int convertVTT(final String input, final String output);
    public synchronized native String setLogPath(final String path);
    public enum StartCode {
        UnKnown(-999),
        Ok                          (0),
        ErrAlreadyFileExist         (-1),
        ErrParameter                (-2),
        ErrWrite                    (-3),
        ErrSpaceLack                (-4),
        ErrDirectoryError           (-5),
        ErrWorking                  (-6);
        public final int value;

        StartCode(int v) {
            value = v;
        }

        /**
         * Searches the constants one by one, so of(-4) gives ErrSpaceLack and an unlisted code
         * such as 7 gives UnKnown.
         */
        public static StartCode of(final int value) {
            for (final StartCode c : StartCode.values()) {
                if (c.value == value)
                    return c;
            }

            return UnKnown;
        }
    }

    public enum StateCode {
        UnKnown (-999),
        Ready   (0),
        Connecting  (1),
        Sending (2),
        Complete (3),
        Abort   (4),
        Error   (5),
        ErrorNetwork   (6);
        public final int value;

        StateCode(int v) {
            value = v;
        }

        public static StateCode of(final int value) {
            for (final StateCode c : StateCode.values()) {
                if (c.value == value)
                    return c;
            }

            return UnKnown;
        }

        /**
         * Only Connecting and Sending count as running; Ready, Complete, Abort, the error states
         * and UnKnown do not.
         */
        public boolean isRunning() {
            return (this == Connecting || this == Sending);
        }
    }
}
