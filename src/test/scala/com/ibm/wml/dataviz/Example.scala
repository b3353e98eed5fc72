package com.ibm.wml.dataviz

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import org.apache.spark.sql.SparkSession

/**
 * The short example: Example CSV_FILE FIELD[,FIELD...] [SYNTAX OUTPUT_HTML]
 * prints the chart recommendations for the fields and, given a syntax and a file, writes the page.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[*]").appName("dataviz example").getOrCreate()
    try {
      val frame = spark.read.option("header", "true").option("inferSchema", "true").csv(args(0))
      println(DataVizUtils.getBrunelVisualizationSyntax(frame, args(1).split(",")))
      if (args.length > 3) {
        val html = DataVizUtils.createBrunelVisualizationFromSyntax(frame, args(2))
        Files.write(Paths.get(args(3)), html.getBytes(StandardCharsets.UTF_8))
        println("Wrote " + args(3))
      }
    } finally {
      spark.stop()
    }
  }
}
