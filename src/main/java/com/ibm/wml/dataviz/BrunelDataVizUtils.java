/*
 * Builds chart recommendations and stand-alone HTML pages for Brunel visualizations. The
 * recommendation methods read the chosen fields from a Brunel Dataset. They return one "|"-joined
 * string of type, label and Brunel syntax triples, and buildSyntaxJson turns that string into the
 * JSON for the UI. createBrunelVisualizationHtml wraps Brunel-generated JavaScript in a page. It
 * either loads the libraries with script tags or wraps the code in RequireJS calls, using the
 * private helpers getBeginRequireJS and getEndRequireJS as a matched pair.
 */
package com.ibm.wml.dataviz;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.brunel.action.Action;
import org.brunel.data.Dataset;
import org.brunel.data.Field;
import org.brunel.util.Library;

/**
 * This class provides several static utility methods to produce brunel visualization recommendations, and to generate
 * stand-alone html files of the generated visualization.
 */
public class BrunelDataVizUtils {
    
    /**
     * Goes into the Brunel script file names in both loading modes. Because the field is not
     * final, a change at runtime affects every page built afterwards.
     */
    public static String BRUNEL_VERSION = "2.3";

    /**
     * Pass in the brunel-generated javascript for the visualization and a css from brunel, to return the full html of the page.
     * 
     * @param visJs
     * @param visCss  Can be null
     * @param visId
     * @param title
     * @param width
     * @param height
     * @param htmlAssetsRootUrl  Root location of assets to be used
     * @param style   Name of the stylesheet folder containing looks.css
     * @param requireJS
     * @return html representing the visualization.
     */
    public static String createBrunelVisualizationHtml(String visJs, String visCss, String visId, String title, int width, int height, String htmlAssetsRootUrl, String style, Boolean requireJS) {
        // The page is built by plain string concatenation. Title, assets root, style and visId are
        // HTML-escaped, but visCss and visJs are inserted verbatim, so callers must pass them as
        // finished CSS and script text.
        String html = "<html>\n<head>\n<title>" + escapeHtml(title) + "</title>\n";        
        // The escaped root is reused for every tag attribute. The RequireJS branch instead
        // receives the raw htmlAssetsRootUrl, because there the value lands inside a JavaScript
        // string rather than an HTML attribute.
        String assetsRootAttr = escapeHtml(htmlAssetsRootUrl);

        // Required css
        html = html + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + assetsRootAttr + "/mdlvr/assets/1.0.0/stylesheets/modelViewerChart.css\"/>\n";
        // The style value names a folder under stylesheets, so for example "dark" gives
        // ".../stylesheets/dark/looks.css".
        html = html + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + assetsRootAttr + "/mdlvr/assets/1.0.0/stylesheets/" + escapeHtml(style) + "/looks.css\"/>\n";

        // requireJS is a Boolean, so a null value throws NullPointerException when unboxed here
        // and again at the later check. In this branch the libraries come from plain script tags.
        if (!requireJS) {
            // Required javascript
            html = html + "<script src=\"https://cdnjs.cloudflare.com/ajax/libs/d3/4.2.1/d3.min.js\"></script>\n"
                    + "<script src=\"https://cdnjs.cloudflare.com/ajax/libs/topojson/1.6.20/topojson.min.js\"></script>\n"
                    + "<script src=\"https://code.jquery.com/jquery-1.10.2.js\" charset=\"utf-8\"></script>\n"
                    + "<script src=\"https://code.jquery.com/ui/1.11.4/jquery-ui.js\" charset=\"utf-8\"></script>\n"
                    + "<script src=\"" + assetsRootAttr + "/mdlvr/assets/3PP/javascripts/brunel/brunel." + BRUNEL_VERSION + ".min.js\"></script>\n"
                    + "<script src=\"" + assetsRootAttr + "/mdlvr/assets/3PP/javascripts/brunel/brunel.controls." + BRUNEL_VERSION + ".min.js\"></script>\n";
        }

        // Optional css if given visualization
        if (visCss != null) {
            // Inserted as-is inside a style element; when visCss is null no style element is
            // written at all.
            html = html + "<style>\n" + visCss + "</style>\n";
        }

        // Width and height are ints, so they appear as bare numbers. The svg element is written
        // before the script so it already exists in the DOM when the inline script runs.
        html = html + "</head>\n<body>\n<svg id=\"" + escapeHtml(visId) + "\" width=\"" + width + "\" height=\"" + height + "\"></svg>\n"
                + "<script>\n";

        // getBeginRequireJS opens four nested constructs and embeds visJs inside them, and
        // getEndRequireJS closes those same four, so the two calls must stay together and in this
        // order.
        if (requireJS) {
            html = html + getBeginRequireJS(visJs, htmlAssetsRootUrl);
            html = html + getEndRequireJS();
        } else {
            // Without RequireJS the script runs inline, so it depends on the script tags added
            // earlier in the head having loaded.
            html = html + visJs + "\n";
        }

        html = html + "</script>\n</body>\n</html>\n";

        return html;
    }

    /**
     * Emits a require.config that maps module names to library paths, then an outer require for d3
     * whose callback issues an inner require for brunel and brunelControls, with visJs placed
     * inside the inner callback. The generated page contains no script that defines require, so it
     * must already be available where this HTML is used.
     */
    private static String getBeginRequireJS(String visJs, String htmlAssetsRootUrl) {
        // The RequireJS paths leave out ".js" because RequireJS adds it.
        String brunelLoc = htmlAssetsRootUrl + "/mdlvr/assets/3PP/javascripts/brunel/brunel." + BRUNEL_VERSION + ".min";
        String brunelControlsLoc = htmlAssetsRootUrl + "/mdlvr/assets/3PP/javascripts/brunel/brunel.controls." + BRUNEL_VERSION + ".min";
        // The protocol-relative paths here follow the scheme of the hosting page, unlike the https
        // URLs in the plain-script branch.
        final String D3_LOC = "//cdnjs.cloudflare.com/ajax/libs/d3/4.2.1/d3.min";
        final String TOPOJSON_LOC = "//cdnjs.cloudflare.com/ajax/libs/topojson/1.6.20/topojson.min";

        // The shim declares d3 and topojson as dependencies of brunel, so RequireJS loads them
        // first. Its init functions hand back the globals that those non-module scripts define.
        return "    require.config(\n"
                + "        {\n"
                + "            waitSeconds: 60,\n"
                + "            paths: {\n"
                + "                'd3': '" + D3_LOC + "'," + "\n"
                + "                'topojson' : '" + TOPOJSON_LOC + "'," + "\n"
                + "                'brunel' : '" + brunelLoc + "'," + "\n"
                + "                'brunelControls' : '" + brunelControlsLoc + "'" + "\n"
                + "            },"   + "\n"
                + "            shim: {" + "\n"
                + "                'brunel' : {" + "\n"
                + "                    exports: 'BrunelD3'," + "\n"
                + "                    deps: ['d3', 'topojson']," + "\n"
                + "                    init: function() {return {BrunelD3 : BrunelD3,BrunelData : BrunelData}}"   + "\n"
                + "                },"   + "\n"
                + "                'brunelControls' : {" + "\n"
                + "                    exports: 'BrunelEventHandlers'," + "\n"
                + "                    init: function() {return {BrunelEventHandlers: BrunelEventHandlers,BrunelJQueryControlFactory: BrunelJQueryControlFactory}}" + "\n"
                + "                }" + "\n"
                + "            }" + "\n"
                + "        }" + "\n"
                + "    );" + "\n\n"
                + "    require("   + "\n"
                + "        [\"d3\"], " + "\n"
                + "        function(d3) {" + "\n"
                + "            require(" + "\n"
                + "                [\"brunel\", \"brunelControls\"], function(brunel, brunelControls) {" + "\n"
                + visJs + "\n";
    }

    /**
     * Replaces the five HTML-special characters with entities and leaves every other character
     * unchanged; for example a"b<c becomes a&quot;b&lt;c. A null input returns null, which the
     * caller's concatenation then writes as the text "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The closers match getBeginRequireJS from the inside out: the inner callback, the inner
     * require call, the outer callback, then the outer require call.
     */
    private static String getEndRequireJS() {
        return "\t               }\n"
                + "            );\n"
                + "        }\n"
                + "    );\n";
    }

    /**
     * Delegates the choice of a single visualization for the named fields to Brunel's
     * Library.choose.
     */
    public static Action getBrunelAction(Dataset dataset, String[] fieldNames) {
        Field[] fields = dataset.fieldArray(fieldNames);
        return Library.choose(fields);
    }

    /**
     * Reads only the first field, so fieldNames needs at least one entry. Every variant returned
     * is a type|label|syntax triple, ready for buildSyntaxJson.
     */
    public static String getUnivaiatePossibilities(Dataset dataset,
            String[] fieldNames) {
        Field[] fields = dataset.fieldArray(fieldNames);
        // A field Brunel prefers to treat as categorical gets count-based charts. Otherwise a
        // histogram leads, for example "bar x(age) y(#count) bin(age) style('size:100%')
        // tooltip(#all)" for a field named age.
        if (fields[0].preferCategorical()) {
            Action barOfCountsAction = Library.standard().make("barOfCounts", fields);
            String pieSyntax = "stack polar bar y(#count) color(" + fieldNames[0] + ") label(" + fieldNames[0] + ") tooltip(" + fieldNames[0] + ",#count)";
            String dotPlotSyntax = "x(" + fieldNames[0] + ") size(#count) tooltip(#all)";
            Action wordleAction = Library.standard().make("wordle", fields);
            String mapSyntax = "map x(" + fieldNames[0] + ") y(#count) label(" + fieldNames[0] + ") tooltip(#all)";
            return "barOfCounts|Bar of Counts|" + barOfCountsAction.toString() + "|pieOfCounts|Pie of Counts|" + pieSyntax
                    + "|dotPlot|Dot Plot|" + dotPlotSyntax + "|wordle|Wordle|" + wordleAction.toString() + "|map|Map|" + mapSyntax;
        } else {
            String histogramSyntax = "bar x(" + fieldNames[0] + ") y(#count) bin(" + fieldNames[0] + ") style('size:100%') tooltip(#all)";
            String dotPlotSyntax = "x(" + fieldNames[0] + ") size(#count) tooltip(#all)";
            Action barOfCountsAction = Library.standard().make("barOfCounts", fields);
            return "histogram|Histogram|" + histogramSyntax + "|dotPlot|Dot Plot|" + dotPlotSyntax + "|barOfCounts|Bar of Counts|" + barOfCountsAction.toString();
        }

    }

    /**
     * Reads the first two fields and branches on how many of them are numeric: both numeric,
     * exactly one numeric, or neither.
     */
    public static String getBivaiatePossibilities(Dataset dataset,
            String[] fieldNames) {
        Field[] fields = dataset.fieldArray(fieldNames);
        if (fields[0].isNumeric() && fields[1].isNumeric()) {
            Action scatterAction = Library.standard().make("scatter", fields);
            String rectBinnedScatterSyntax = "point x(" + fieldNames[0] + ") y(" + fieldNames[1] + ") bin(" + fieldNames[0] + ":100," + fieldNames[1] + ":100) opacity(#count) style('symbol:circle') tooltip(#all)";
            Action lineWithPointsAction = Library.standard().make("lineWithPoints", fields);
            Action lineAction = Library.standard().make("line", fields);
            String areaSyntax = "area x(" + fieldNames[0] + ") y(" + fieldNames[1] + ") sum(" + fieldNames[1] + ") tooltip(#all)";
            return "scatter|Scatter|" + scatterAction.toString() + "|rectBinnedScatter|Rectangular Binned Scatter|" + rectBinnedScatterSyntax
                    + "|lineWithPoints|Line with Points|" + lineWithPointsAction.toString() + "|line|Line|" + lineAction.toString()
                    + "|area|Area|" + areaSyntax;
        } else if ((fields[0].isNumeric() && (!fields[1].isNumeric())) || ((!fields[0].isNumeric()) && fields[1].isNumeric())) {
            // In the mixed case the two names are sorted by kind, not by position. For example,
            // with region categorical and sales numeric, both orders give "bar x(region) y(sales)
            // sum(sales) sort(sales) tooltip(#all)".
            String numericName = (fields[0].isNumeric()) ? fieldNames[0] : fieldNames[1];
            String categoricalName = (fields[0].isNumeric()) ? fieldNames[1] : fieldNames[0];
            String barSyntax = "bar x(" + categoricalName + ") y(" + numericName + ") sum(" + numericName + ") sort(" + numericName + ") tooltip(#all)";
            Action scatterAction = Library.standard().make("scatter", fields);
            String pieSyntax = "stack polar bar x('const') y(" + numericName +") sum(" + numericName +") color(" + categoricalName + ") label(" + categoricalName + ") legends(none) tooltip(" + categoricalName +", " + numericName  +")";
            Action lineAction = Library.standard().make("line", fields);
            String areaSyntax = "area x(" + categoricalName + ") y(" + numericName + ") sum(" + numericName + ") tooltip(#all)";
            String mapSyntax = "map x(" + categoricalName + ") label(" + categoricalName + ") sum(" + numericName + ") tooltip(#all)";
            Action colorMapAction = Library.standard().make("colorMap", fields);
            return "bar|Bar|" + barSyntax + "|scatter|Scatter|" + scatterAction.toString() + "|pieOfSums|Pie of Sums|" + pieSyntax
                    + "|line|Line|" + lineAction.toString() + "|area|Area|" + areaSyntax + "|map|Map|" + mapSyntax
                    + "|colorMap|Color Map|" + colorMapAction.toString();
        } else {
            // When neither field is numeric, the counts of each pair of values drive colour or bar
            // height.
            String heatmapSyntax = "x(" + fieldNames[0] + ") y(" + fieldNames[1] + ") color(#count:red) style('symbol:rect; size:100%; stroke:none') sort(#count) tooltip(#all)";
            String clusteredBarOfCountsSyntax = "bar x(" + fieldNames[0] + ", " + fieldNames[1] + ") y(#count) color(" + fieldNames[1] + ") tooltip(#all)";
            Action scatterAction = Library.standard().make("scatter", fields);
            String mapSyntax = "map x(" + fieldNames[0] + ") y(#count) color(" + fieldNames[1] + ") label(" + fieldNames[0] + ") tooltip(#all)";
            return "heatmap|Heatmap|" + heatmapSyntax+ "|clusteredBarOfCounts|Clustered Bar of Counts|" + clusteredBarOfCountsSyntax + "|scatter|Scatter|" + scatterAction.toString()
                    + "|map|Map|" + mapSyntax;
        }
    }

    /**
     * Uses the first three names in order as bubble label, size and colour, so fieldNames needs at
     * least three entries.
     */
    public static String getMultivaiatePossibilities(Dataset dataset,
            String[] fieldNames) {
        Field[] fields = dataset.fieldArray(fieldNames);
        Action a = Library.standard().make("treemap", fields);
        Library.standard().make("bubble", fields);
        String bubbleSyntax = "bubble label(" + fieldNames[0] + ") size(" + fieldNames[1] + ") color(" + fieldNames[2] + ") tooltip(#all)";
        return "treemap|Treemap|" + a.toString() + "|bubble|Bubble|" + bubbleSyntax;

    }

    /**
     * Build JSon to pass back to UI for syntax recommendations.
     * 
     * @param topRecommendedSyntax
     * @param alternateSyntaxes  "|"-separated triples of type, label and syntax
     * @return
     */
    public static String buildSyntaxJson(String topRecommendedSyntax, String alternateSyntaxes) {

        // The split yields a flat list in which each type, label and syntax take three consecutive
        // slots. Any syntax that itself contains "|" shifts every later slot.
        List<String> syntaxPossList = Arrays.asList(alternateSyntaxes.split("\\|"));

        JSONArray jsonArray = new JSONArray();

        Iterator<String> syntaxPossIt = syntaxPossList.iterator();
        // Each pass consumes three elements but checks hasNext only once. If the element count is
        // not a multiple of three, next() throws NoSuchElementException, and an empty string
        // splits into one element, so it throws as well.
        while (syntaxPossIt.hasNext()) {
            JSONObject jsonObj = new JSONObject();
            String item = syntaxPossIt.next();
            jsonObj.put("type", item);
            item = syntaxPossIt.next();
            jsonObj.put("label", item);
            item = syntaxPossIt.next();
            jsonObj.put("syntax", item);
            jsonArray.add(jsonObj);
        }

        // The top recommendation sits beside the alternates under "syntax", and each alternate
        // also uses "syntax" as its own key.
        JSONObject response = new JSONObject();
        response.put("syntax", topRecommendedSyntax);
        response.put("alternateSyntax", jsonArray);

        return response.toString();
    }
}
