/*
 * Orders row references by sessionDisplayNo ascending, e.g. 1 before 3.
 */
package com.garvimex

import java.util.Comparator

class SessionDisplayNoAscComparator : Comparator<TableRowRef> { override fun compare(a: TableRowRef, b: TableRowRef) = a.sessionDisplayNo.compareTo(b.sessionDisplayNo) }
