/*
 * Orders row references by rowNo ascending; compareTo avoids subtraction overflow.
 */
package com.garvimex

import java.util.Comparator

class RowNoAscComparator : Comparator<TableRowRef> { override fun compare(a: TableRowRef, b: TableRowRef) = a.rowNo.compareTo(b.rowNo) }
