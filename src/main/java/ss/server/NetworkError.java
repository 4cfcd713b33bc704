/*
 * Lists outcomes of a network post, each printed through a label table indexed by ordinal.
 */
package ss.server;

 public enum NetworkError {
                kUndefined,
                kPostSuccess,
                kSkipped,
                kUploadsDisabled,
                kPostError,
                kDiskFull,
                kRetryLater,
                kUserPaused,
                kDemoLimitReached;

                public static final int kMaxStatus = 10;
                public static final String[] statusCodes = {
                    "Undefined", "Success", "Skipped",
                    "Uploads Disabled", "Error Uploading",
                    "Disk Full",
                    "Retry Later",
                    "User Paused",
                    "Demo Limit Reached" };

    public String toString(){
        // Relies on statusCodes holding one label per constant in declaration order, so
        // kPostSuccess prints as Success.
        return statusCodes[ordinal()];
    }

    public static NetworkError fromOrdinal(int v){
            // An int outside 0..8 throws ArrayIndexOutOfBoundsException.
            return values()[v];
    }


};
