// Stand-in for Brunel's chart library, which no registry here serves: a small table of named charts,
// each a Brunel syntax over the given fields' names.
package org.brunel.util

import org.brunel.action.Action
import org.brunel.data.Field

class Library {
  def make(name: String, fields: Array[Field]): Action = {
    // Text fields come first, so that a category goes on x and a value on y or size.
    val sorted = fields.sortBy(_.isNumeric())
    val f = sorted.map(_.name)
    new Action(name match {
      case "barOfCounts" => "bar x(" + f(0) + ") y(#count)" + (if (sorted(0).isNumeric()) " bin(" + f(0) + ")" else "") + " tooltip(#all)"
      case "wordle" => "cloud label(" + f(0) + ") size(#count) tooltip(#all)"
      case "scatter" => "point x(" + f(0) + ") y(" + f(1) + ") tooltip(#all)"
      case "lineWithPoints" => "line x(" + f(0) + ") y(" + f(1) + ") + point x(" + f(0) + ") y(" + f(1) + ") tooltip(#all)"
      case "line" => "line x(" + f(0) + ") y(" + f(1) + ") tooltip(#all)"
      case "colorMap" => "map x(" + f(0) + ") color(" + f(1) + ") tooltip(#all)"
      case "treemap" => "treemap x(" + f(0) + ") size(" + f(1) + ") color(" + f(2) + ") tooltip(#all)"
      case "bubble" => "bubble label(" + f(0) + ") size(" + f(1) + ") color(" + f(2) + ") tooltip(#all)"
    })
  }
}

object Library {
  private val library = new Library

  def standard(): Library = library

  /** Picks a chart by the number of fields and which of them are numeric. */
  def choose(fields: Array[Field]): Action = {
    val name = fields.length match {
      case 1 => "barOfCounts"
      case 2 => if (fields.count(_.isNumeric()) == 1) "line" else "scatter"
      case _ => "treemap"
    }
    library.make(name, fields)
  }
}
