// Stand-in for Brunel's Action, which no registry here serves: it holds a chart's Brunel syntax.
package org.brunel.action

class Action(syntax: String) {
  override def toString: String = syntax
}
