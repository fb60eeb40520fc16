package pagekey

/** Reports to the host that the pager with id viewId was given a new page key. */
data class PageKeyEvent(val viewId: Int, val key: String)
