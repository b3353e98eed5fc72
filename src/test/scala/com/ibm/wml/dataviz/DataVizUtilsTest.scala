/*
 * Checks the chart-recommendation and HTML page helpers against a small two-row Spark frame that
 * every test shares. The recommendation test parses the returned JSON and compares, for each field
 * combination, the ordered list of alternate chart types, then checks that each alternate's syntax
 * names every requested field. The page tests look for fixed markers in the generated HTML: script
 * and stylesheet links, the svg element, the data rows, escaping and the require-style loader. One
 * test changes a version held on a shared object and restores it in a finally block.
 */
package com.ibm.wml.dataviz

import java.util.NoSuchElementException

import scala.collection.JavaConverters._

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object DataVizUtilsTest {
  /**
   * Lazy, and kept in the companion object, so the Spark session starts only when a test first
   * reads the frame, and one frame serves every per-method test instance JUnit creates.
   */
  lazy val frame: DataFrame = {
    // A single local thread and no web UI keep the session light, and getOrCreate reuses any
    // session already running.
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false").getOrCreate()
    import spark.implicits._
    // region and team are text columns, sales is an integer and profit a double, so the cases
    // below can mix categorical and numeric fields.
    Seq(("North", "Red", 120, 30.5), ("South", "Blue", 80, 12.0)).toDF("region", "team", "sales", "profit")
  }
}

class DataVizUtilsTest {
  import DataVizUtilsTest.frame

  /**
   * Fails the test at once if the main syntax is empty, then returns (type, syntax) pairs in the
   * order alternateSyntax lists them.
   */
  private def recommend(fields: String*): Seq[(String, String)] = {
    val json = new ObjectMapper().readTree(DataVizUtils.getBrunelVisualizationSyntax(frame, fields.toArray))
    assertFalse(json.get("syntax").asText.isEmpty)
    json.get("alternateSyntax").elements.asScala.map(o => (o.get("type").asText, o.get("syntax").asText)).toList
  }

  @Test def recommendsChartsByFieldCountAndType(): Unit = {
    val cases = Seq(
      Seq("region") -> Seq("barOfCounts", "pieOfCounts", "dotPlot", "wordle", "map"),
      Seq("sales") -> Seq("histogram", "dotPlot", "barOfCounts"),
      Seq("sales", "profit") -> Seq("scatter", "rectBinnedScatter", "lineWithPoints", "line", "area"),
      Seq("region", "sales") -> Seq("bar", "scatter", "pieOfSums", "line", "area", "map", "colorMap"),
      Seq("region", "team") -> Seq("heatmap", "clusteredBarOfCounts", "scatter", "map"),
      Seq("region", "sales", "profit") -> Seq("treemap", "bubble"))
    for ((fields, types) <- cases) {
      val alternatives = recommend(fields: _*)
      // Seq equality is ordered, so the alternates must come back in exactly this order; the field
      // list becomes the failure message.
      assertEquals(types, alternatives.map(_._1), fields.toString)
      for ((_, syntax) <- alternatives; field <- fields) assertTrue(syntax.contains(field), syntax)
    }
    // Both argument orders must yield the same bar with region on x, so the result must not depend
    // on the order the fields are passed in.
    for (order <- Seq(Seq("region", "sales"), Seq("sales", "region")))
      assertTrue(recommend(order: _*).toMap.apply("bar").startsWith("bar x(region) y(sales) sum(sales)"))
    // cost is not a column, so the lookup must fail and name the missing field.
    val e = assertThrows(classOf[IllegalArgumentException], () => recommend("region", "cost"))
    assertTrue(e.getMessage.contains("cost"))
  }

  @Test def pageFromSyntax(): Unit = {
    val page = DataVizUtils.createBrunelVisualizationFromSyntax(frame, " bar x(region) y(sales)")
    assertTrue(page.contains("<script src=\"https://assets.example/mdlvr/assets/3PP/javascripts/brunel/brunel.2.3.min.js\">"))
    assertTrue(page.contains("https://assets.example/mdlvr/assets/1.0.0/stylesheets/light/looks.css"))
    assertTrue(page.contains("<svg id=\"visualization\" width=\"600\" height=\"600\"></svg>"))
    assertTrue(page.contains("<script src=\"https://code.jquery.com/jquery-1.10.2.js\"") && !page.contains("src=\"http:"), page)
    assertTrue(page.contains("\"region\":\"South\""), page)
    assertTrue(page.contains("data('a') bar x(region) y(sales)"))
    // Passing None for all three optional arguments must give exactly the same page as leaving
    // them out.
    assertEquals(page, DataVizUtils.createBrunelVisualizationFromSyntax(frame, " bar x(region) y(sales)", None, None, None))

    val required = DataVizUtils.createBrunelVisualizationFromSyntax(frame, " bar x(region) y(sales)", requireJSOpt = Some(true))
    assertFalse(required.contains("<script src="))
    assertTrue(required.contains("'brunel' : 'https://assets.example/mdlvr/assets/3PP/javascripts/brunel/brunel.2.3.min'"))
    // The callback text runs from the loader function up to the first closing script tag, so the
    // drawing code must sit inside it.
    val callback = required.substring(required.indexOf("function(brunel, brunelControls) {"), required.indexOf("</script>"))
    assertTrue(callback.contains("data('a') bar x(region) y(sales)"), required)
  }

  @Test def pageFromScriptAndStyle(): Unit = {
    // The inputs hold quotes, ampersands and angle brackets: the title, attributes and base URL
    // must come out HTML-escaped, while script and style text is inserted as given.
    val page = BrunelDataVizUtils.createBrunelVisualizationHtml("draw(a < b);", "p > b {}", "v\"1", "<T & 'U'>", 10, 20, "http://h?a=1&b=2", "da\"rk", false)
    assertTrue(page.contains("<title>&lt;T &amp; &#39;U&#39;&gt;</title>"))
    assertTrue(page.contains("href=\"http://h?a=1&amp;b=2/mdlvr/assets/1.0.0/stylesheets/da&quot;rk/looks.css\""))
    assertTrue(page.contains("<svg id=\"v&quot;1\" width=\"10\" height=\"20\">"))
    assertTrue(page.contains("<style>\np > b {}</style>") && page.contains("<script>\ndraw(a < b);\n</script>"))
    assertFalse(BrunelDataVizUtils.createBrunelVisualizationHtml("x();", null, "v", "t", 1, 1, "r", "s", false).contains("<style>"))

    // This version lives on a shared object, so the finally block puts back 2.3, which the other
    // tests expect, even when an assertion here fails.
    BrunelDataVizUtils.BRUNEL_VERSION = "2.5"
    try {
      for (requireJS <- Seq(false, true)) {
        val html = BrunelDataVizUtils.createBrunelVisualizationHtml("x();", null, "v", "t", 1, 1, "r", "s", requireJS)
        assertTrue(html.contains("brunel.2.5.min") && html.contains("brunel.controls.2.5.min") && !html.contains("2.3"), html)
      }
    } finally BrunelDataVizUtils.BRUNEL_VERSION = "2.3"
  }

  @Test def syntaxJsonFromTriples(): Unit = {
    // The second argument is read in triples of type, label and syntax; the quoted b checks that
    // the syntax is escaped in the JSON.
    val text = BrunelDataVizUtils.buildSyntaxJson("bar x(a)", "scatter|Scatter|point x(a) y(b)|line|Line|line x(a) y(\"b\")")
    val expected = "{\"syntax\":\"bar x(a)\",\"alternateSyntax\":[{\"type\":\"scatter\",\"label\":\"Scatter\",\"syntax\":\"point x(a) y(b)\"}," +
      "{\"type\":\"line\",\"label\":\"Line\",\"syntax\":\"line x(a) y(\\\"b\\\")\"}]}"
    val mapper = new ObjectMapper()
    // Comparing parsed trees means key order and whitespace do not matter.
    assertEquals(mapper.readTree(expected), mapper.readTree(text))
    // Seven items leave c without a label or syntax, which must raise NoSuchElementException.
    assertThrows(classOf[NoSuchElementException], () => BrunelDataVizUtils.buildSyntaxJson("s", "a|A|x|b|B|y|c"))
  }
}
