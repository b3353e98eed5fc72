/*
 * Turns a Spark DataFrame into Brunel chart output. One method returns JSON pairing a top
 * recommended Brunel syntax with alternates picked by field count; the other renders given syntax
 * to HTML. Both first cache the DataFrame under the name 'a', which the rendering syntax refers to
 * through data('a').
 */
package com.ibm.wml.dataviz

import org.apache.spark.sql._

import BrunelDataVizUtils._

object DataVizUtils {

  def getBrunelVisualizationSyntax(dataFrame:DataFrame, fieldNames:Array[String]):String = {
    // cache data is Brunel cache so it can be accessed as 'a'
    org.brunel.scala.Brunel.cacheData("a", dataFrame)
    // Use Brunel profile and Action classes
    val dataset = org.brunel.scala.Brunel.makeDataset(dataFrame)

    val action = getBrunelAction(dataset, fieldNames)
    val topRecommendedSyntax = action.toString
    var alternateSyntaxes=""
    // The field count picks the alternates: one field gives univariate, two give bivariate, and
    // more than two give multivariate; an empty array leaves the alternates as the empty string.
    if( fieldNames.length == 1 ){
      alternateSyntaxes = BrunelDataVizUtils.getUnivaiatePossibilities(dataset, fieldNames)
    }else if( fieldNames.length == 2 ){
      alternateSyntaxes = BrunelDataVizUtils.getBivaiatePossibilities(dataset, fieldNames)
    }else if( fieldNames.length > 2 ){
      alternateSyntaxes = BrunelDataVizUtils.getMultivaiatePossibilities(dataset, fieldNames)
    }
    BrunelDataVizUtils.buildSyntaxJson(topRecommendedSyntax, alternateSyntaxes)
  }

  def createBrunelVisualizationFromSyntax(dataFrame:DataFrame, syntax:String, assetsRootURLOpt:Option[String] = Some("https://assets.example"), styleOpt:Option[String]=Some("light"), requireJSOpt:Option[Boolean]=Some(false)):String = {
      // This fixed size goes to both Brunel.create and the HTML builder, so the two agree.
      val width=600
      val height=600
      val visId="visualization"
      val title="Chart using Spark Data"

      // Passing None falls back to the same value as the default argument.
      val htmlAssetsRootUrl = assetsRootURLOpt.getOrElse("https://assets.example")
      val style=styleOpt.getOrElse("light")

      val requireJS=requireJSOpt.getOrElse(false)

      // cache data is Brunel cache so it can be accessed as 'a'
      org.brunel.scala.Brunel.cacheData("a", dataFrame)

      val dataset = org.brunel.scala.Brunel.makeDataset(dataFrame)

      // The prefix binds the syntax to the DataFrame cached above, so caching must come first; for
      // example "bar x(age)" becomes "data('a')bar x(age)".
      val brunelSyntax = "data('a')" + syntax
      val brunelOutput = org.brunel.scala.Brunel.create(dataFrame, brunelSyntax, width, height, visId, "controls")
      BrunelDataVizUtils.createBrunelVisualizationHtml(brunelOutput.js(), brunelOutput.css(), visId, title, width, height, htmlAssetsRootUrl, style, requireJS)
  }

}
