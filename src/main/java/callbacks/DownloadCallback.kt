package callbacks

/** Events of copying an asset; every one is optional. */
interface DownloadCallback {
    /**
     * Empty bodies let a listener override only the events it needs.
     */
    fun onLog(tag: String, message: String) {}
    fun onError(message: String) {}
    fun onComplete() {}
}
