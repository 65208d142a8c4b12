/*
 * Orders row references by sessionDisplayNo descending, e.g. 3 before 1.
 */
package com.garvimex

import java.util.Comparator

class SessionDisplayNoDescComparator : Comparator<TableRowRef> { override fun compare(a: TableRowRef, b: TableRowRef) = b.sessionDisplayNo.compareTo(a.sessionDisplayNo) }
