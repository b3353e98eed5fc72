// Stand-in for the JSON object class of the com.ibm.json.java package, which no registry here serves.
// A map whose toString is its JSON text, written by Jackson.
package com.ibm.json.java

import com.fasterxml.jackson.databind.ObjectMapper

class JSONObject extends java.util.LinkedHashMap[AnyRef, AnyRef] {
  override def toString: String = JSONObject.mapper.writeValueAsString(this)
}

object JSONObject {
  private val mapper = new ObjectMapper()
}
