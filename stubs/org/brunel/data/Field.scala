// Stand-in for Brunel's Field, which no registry here serves: a column's name and whether it is numeric.
package org.brunel.data

class Field(val name: String, numeric: Boolean) {
  def isNumeric(): Boolean = numeric

  def preferCategorical(): Boolean = !numeric
}
