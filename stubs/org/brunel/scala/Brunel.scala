// Stand-in for Brunel's Scala entry point, which no registry here serves. Brunel's chart renderer is
// not rebuilt: create writes a script that holds the data and the syntax as JSON and puts one line of
// text, the syntax and the number of rows, into the svg element; it draws no chart.
package org.brunel.scala

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.NumericType
import org.brunel.data.{Dataset, Field}

import scala.collection.concurrent.TrieMap

class BrunelOutput(script: String, style: String) {
  def js(): String = script

  def css(): String = style
}

object Brunel {
  private val cache = TrieMap[String, DataFrame]()
  private val dataName = """data\('([^']*)'\)""".r
  private val mapper = new ObjectMapper()

  def cacheData(name: String, dataFrame: DataFrame): Unit = cache.put(name, dataFrame)

  def makeDataset(dataFrame: DataFrame): Dataset =
    new Dataset(dataFrame.schema.fields.map(f => new Field(f.name, f.dataType.isInstanceOf[NumericType])))

  def create(dataFrame: DataFrame, syntax: String, width: Int, height: Int, visId: String, controlsId: String): BrunelOutput = {
    val data = dataName.findFirstMatchIn(syntax) match {
      case Some(m) => cache(m.group(1))
      case None => dataFrame
    }
    val rows = data.toJSON.collect().mkString("[", ",", "]")
    val js = "var data = " + rows + ";\n" +
      "var syntax = " + mapper.writeValueAsString(syntax) + ";\n" +
      "var text = document.createElementNS('http://www.w3.org/2000/svg', 'text');\n" +
      "text.setAttribute('x', 10);\ntext.setAttribute('y', 20);\n" +
      "text.textContent = syntax + ' (' + data.length + ' rows)';\n" +
      "document.getElementById(" + mapper.writeValueAsString(visId) + ").appendChild(text);"
    new BrunelOutput(js, "#" + visId + " { font: 14px sans-serif; }\n")
  }
}
