package selection

/** Reports to the host that the pager with id viewId settled on page. */
data class PageSelectedEvent(val viewId: Int, val page: Int)
