/*
 * Orders row references by rowNo descending, e.g. row 5 before row 2.
 */
package com.garvimex

import java.util.Comparator

class RowNoDescComparator : Comparator<TableRowRef> { override fun compare(a: TableRowRef, b: TableRowRef) = b.rowNo.compareTo(a.rowNo) }
