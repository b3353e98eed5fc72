// Stand-in for Brunel's Dataset, which no registry here serves: the profiled fields of a frame.
package org.brunel.data

class Dataset(fields: Seq[Field]) {
  def fieldArray(names: Array[String]): Array[Field] =
    names.map(name => fields.find(_.name == name).getOrElse(throw new IllegalArgumentException("No field named " + name)))
}
