/*
 * Orders row references by epochSec, smallest first; equal seconds compare as zero.
 */
package com.garvimex

import java.util.Comparator

class EpochSecAscComparator : Comparator<TableRowRef> { override fun compare(a: TableRowRef, b: TableRowRef) = a.epochSec.compareTo(b.epochSec) }
