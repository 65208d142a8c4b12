/*
 * Orders row references by epochSec, largest first, by comparing b against a.
 */
package com.garvimex

import java.util.Comparator

class EpochSecDescComparator : Comparator<TableRowRef> { override fun compare(a: TableRowRef, b: TableRowRef) = b.epochSec.compareTo(a.epochSec) }
