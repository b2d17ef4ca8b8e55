/*
 * Keyboard helpers: a count of enabled input methods, and a process-wide retry counter for
 * allocations that failed.
 */
package com.talrera.inputmethod.latin;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class LatinIMEUtil {
    public static boolean hasMultipleEnabledIMEs(Context context) {
        // True only when at least two input methods are enabled, for example this one and one
        // other.
        return ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .getEnabledInputMethodList().size() > 1;
    }

    /**
     * Decides whether a failed allocation is worth another try: a few tries collect garbage and
     * wait a little, then it gives up and logs the error.
     */
    public static class GCUtils {
        private static final int GC_TRY_COUNT = 2;
        private static final long GC_WAIT_MS = 100;
        private static final GCUtils sInstance = new GCUtils();
        /**
         * Shared by every caller through the single instance; reset starts a new series of tries.
         */
        private int mTries;

        public static GCUtils getInstance() {
            return sInstance;
        }

        public void reset() {
            this.mTries = 0;
        }

        /**
         * After reset, the first two calls each run a collection, wait 100 ms and return true, and
         * the third call logs and returns false. An interrupted wait restores the interrupt flag
         * and returns false, and that try still counts.
         */
        public boolean tryGCOrWait(String metaData, Throwable t) {
            if (this.mTries >= GC_TRY_COUNT) {
                LatinImeLogger.logOnException(metaData, t);
                return false;
            }
            this.mTries++;
            System.gc();
            try {
                Thread.sleep(GC_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            return true;
        }
    }
}
