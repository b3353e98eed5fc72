// Stand-in for the JSON array class of the com.ibm.json.java package, which no registry here serves.
// A list that JSONObject writes as a JSON array.
package com.ibm.json.java

class JSONArray extends java.util.ArrayList[AnyRef]
