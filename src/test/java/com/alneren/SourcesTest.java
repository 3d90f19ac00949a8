/*
 * Tests the DataBuilder sources that need no outside server, against one web front started once
 * for the whole class. The setup writes a job whose Orders, Notes, Audit, Pivot, Copy and Text
 * sheets are used only by the build test. The other tests call preview with sheet arrays and
 * compare the "root" or "metadata" part of the last sheet with strings built by csv. The build
 * test writes the Orders input, starts builds over HTTP, polls until they complete, and then reads
 * the archive files under the shared Jenkins home.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import hudson.model.AbstractProject;
import hudson.security.ACL;
import hudson.security.ACLContext;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DataBuilder sources that read no outside server: blank, audit, range, text, sheet, combine, pivot and notes report. */
class SourcesTest extends WebTestSupport {

    /**
     * A file sheet with no ops, named Sales so that formulas can reach it as 'Sales'!. The
     * expected outputs show its three rows: North Apples 10, South Pears 200 and North Plums 75.
     * Its Quantity total is therefore 10+200+75 = 285.
     */
    static final String SALES = sheet("Sales", "{'id':'file','location':'data','path':'in/sales.csv'}");

    /**
     * The Jenkins home returned by start, shared by every test. The build test resolves the job's
     * build archives under it.
     */
    static Path home;

    @BeforeAll
    static void startFront() throws Exception {
        // Orders carries a notes op keyed by Product, which lets notes follow their rows between
        // builds. Copy is a pivot with no rows, columns or data. The %BUILD_ID% and %JOB_NAME%
        // placeholders in Text are expected to become "Build 1 of job".
        home = start(JSONObject.fromObject("{'sheets':[" + String.join(",",
                sheet("Orders", "{'id':'file','location':'data','path':'in/orders.csv'}", "{'id':'notes','columns':['Product']}"),
                sheet("Notes", "{'id':'notes','ref':'Orders'}"),
                sheet("Audit", "{'id':'audit'}"),
                sheet("Pivot", "{'id':'pivot','ref':'Orders','rows':['Region'],'cols':['Product'],'data':[['sum','Quantity']]}"),
                sheet("Copy", "{'id':'pivot','ref':'Orders'}"),
                sheet("Text", "{'id':'text','content':'Build %BUILD_ID% of %JOB_NAME%'}")) + "]}"));
    }

    /** A sheet with a table view (single quotes allowed). */
    static String sheet(String name, String source, String... ops) {
        // Plain concatenation with no escaping, so name and source must already be valid
        // single-quoted JSON. With no ops the list is empty: sheet("R", "{'id':'range'}") gives
        // {'name':'R','source':{'id':'range'},'ops':[],'view':{'id':'table'}}.
        return "{'name':'" + name + "','source':" + source + ",'ops':[" + String.join(",", ops) + "],'view':{'id':'table'}}";
    }

    /** The preview parts of the last sheet. */
    static Map<String, String> parts(String... sheets) throws Exception {
        // Parsing the joined array and printing it again with JSONArray turns the single-quoted
        // text into standard double-quoted JSON before it is sent to preview.
        return preview(JSONArray.fromObject("[" + String.join(",", sheets) + "]").toString());
    }

    /** The view output of the preview of the last sheet. */
    static String root(String... sheets) throws Exception {
        return parts(sheets).get("root");
    }

    static String csv(String... lines) {
        // Every line ends with CRLF, the last one included, to match the CSV writer: csv("a", "b")
        // gives "a\r\nb\r\n".
        return String.join("\r\n", lines) + "\r\n";
    }

    /** Runs a build of the job from the web front and waits for it. */
    static void build(int number) throws Exception {
        // A build trigger accepted over HTTP answers 201.
        assertEquals(201, post("job/job/build", "alice", Map.of()).statusCode());
        AbstractProject<?, ?> job;
        // The lookup runs as the system user so that it does not depend on the permissions of the
        // test thread.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            job = Jenkins.get().getItemByFullName("job", AbstractProject.class);
        }
        // Polls every 100 ms, up to 600 times (about 60 s), until the last completed build reaches
        // the given number. On timeout it returns quietly, and the assertions that follow then
        // fail.
        for (int i = 0; i < 600 && (job.getLastCompletedBuild() == null || job.getLastCompletedBuild().getNumber() < number); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void blankAndRangeMakeStaticTables() throws Exception {
        // The list op makes one row per value, and the single formula runs per row: LEN gives 4
        // for Kiwi and 3 for Fig.
        assertEquals(csv("\"Fruit\",\"Len\"", "\"Kiwi\",4", "\"Fig\",3"), root(sheet("S", "{'id':'blank'}",
                "{'id':'add','name':'Fruit','type':'list','listValue':'Kiwi,Fig'}", "{'id':'add','name':'Len','type':'single','singleValue':'=LEN(Fruit)'}")));
        // A cross-sheet column reference supplies one row per Sales product. SUM over the whole
        // Quantity column repeats 285 on each row.
        assertEquals(csv("\"P\",\"Total\"", "\"Apples\",285", "\"Pears\",285", "\"Plums\",285"), root(SALES, sheet("S", "{'id':'blank'}",
                "{'id':'add','name':'P','type':'single','singleValue':'=\\'Sales\\'!Product'}",
                "{'id':'add','name':'Total','type':'single','singleValue':'=SUM(\\'Sales\\'!Quantity)'}")));
        // A size of 2+1.5 = 3.5 gives rows 1 to 3, so the fractional part is dropped rather than
        // rounded up to 4.
        assertEquals(csv("\"N\"", "1", "2", "3"), root(sheet("R", "{'id':'range','size':'=2+1.5'}")));
        // An error in the size formula replaces the table with an error message in JSON.
        assertEquals("{\"type\":\"error\",\"title\":\"Sheet Not Available\",\"detail\":\"Unable to evaluate size: #DIV/0!\"}",
                root(sheet("R", "{'id':'range','size':'=1/0'}")));
        // An audit sheet has nothing to show in a preview, only an info message.
        assertEquals("{\"type\":\"info\",\"title\":\"Sheet Not Available\",\"detail\":\"Audit trail only visible when job is run.\"}",
                root(sheet("A", "{'id':'audit'}")));
    }

    @Test
    void textExpandsFormulasAndLoopsEscapedForXmlAndJson() throws Exception {
        // Quoted CSV whose first value holds doubled quotes, angle brackets, an ampersand and a
        // backslash. After convert it gives two rows with columns Name and N.
        String odd = sheet("Odd", "{'id':'text','content':'Name,N\\n\"a \"\"b\"\" <&>\\\\\",1\\nc,2\\n'}", "{'id':'convert','type':'csv'}");
        // Here "%%" gives one literal percent, a lone "100%" is left as it is, and %=…% evaluates
        // a formula. LOOP…ENDLOOP repeats its body for each Sales row, with %Product% and
        // Quantity*2 taken from that row (10→20, 200→400, 75→150). The unknown %NOPE% stays
        // unexpanded.
        assertEquals(csv("\"Name\",\"Value\"", "\"pct\",\"100%\"", "\"pct%\",\"a%b\"", "\"sum\",285", "\"Apples\",20", "\"Pears\",400",
                "\"Plums\",150", "\"unknown\",\"%NOPE%\""), root(SALES, sheet("T", "{'id':'text','content':'Name,Value\\npct,100%\\n"
                + "pct%%,%=\"a%b\"%\\nsum,%=SUM(\\'Sales\\'!Quantity)%\\n%=LOOP(\\'Sales\\'!)%%Product%,%=Quantity*2%\\n%=ENDLOOP()%unknown,%NOPE%\\n'}",
                "{'id':'convert','type':'csv'}")));
        // In the xml type, substituted values are escaped for XML, so converting the text back
        // returns the original Name, with the newline from CHAR(10) added to N.
        String xml = sheet("X", "{'id':'text','type':'xml','content':'<r>%=LOOP(Odd!)%<i n=\"%Name%\" v=\"%=N&CHAR(10)%\"/>%=ENDLOOP()%</r>'}",
                "{'id':'convert','columns':['r/i/@n','r/i/@v']}");
        assertEquals(csv("\"i n\",\"i v\"", "\"a \"\"b\"\" <&>\\\",\"1\n\"", "\"c\",\"2\n\""), root(odd, xml));
        // In the json type, values are escaped for JSON. The trailing {} closes the array after
        // the loop's last comma and becomes the final empty row ",".
        String json = sheet("J", "{'id':'text','type':'json','content':'[%=LOOP(\\'Odd\\'!)%{\"n\":\"%Name%\",\"v\":\"%=N&CHAR(13)%\"},%=ENDLOOP()%{}]'}",
                "{'id':'convert','columns':['n','v']}");
        assertEquals(csv("\"n\",\"v\"", "\"a \"\"b\"\" <&>\\\",\"1\r\"", "\"c\",\"2\r\"", ","), root(odd, json));
    }

    @Test
    void sheetCopiesRawDataOrRowsWithTheirFormats() throws Exception {
        String text = sheet("T", "{'id':'text','content':'a;b\\n1;x\\n'}");
        // A sheet source with no separator copies the raw text unchanged, with LF line ends and no
        // quoting.
        assertEquals("a;b\n1;x\n", root(text, sheet("S", "{'id':'sheet','ref':'T'}")));
        // With ';' as separator and type detection off, 1 stays text and is written quoted.
        assertEquals(csv("\"a\",\"b\"", "\"1\",\"x\""), root(text, sheet("S", "{'id':'sheet','ref':'T','separator':';','typeDetect':false}",
                "{'id':'convert','type':'csv'}")));
        // Sales carries a Price format, a right alignment of Product, and a red background on
        // Quantity cells where the rule Quantity>50 holds.
        String sales = sheet("Sales", "{'id':'file','location':'data','path':'in/sales.csv'}", "{'id':'format','map':{'Price':'0.00'}}",
                "{'id':'align','map':{'Product':'right'}}", "{'id':'style','columns':['Quantity'],'rule':'=Quantity>50','bg':'red'}");
        // Copy adds its own Quantity format on top of what it takes from Sales. The output shows
        // both 0.0 on Quantity and the carried 0.00 on Price.
        String copy = sheet("Copy", "{'id':'sheet','ref':'Sales'}", "{'id':'format','map':{'Quantity':'0.0'}}");
        assertEquals(csv("\"Region\",\"Product\",\"Quantity\",\"Price\"", "\"North\",\"Apples\",10.0,1.50", "\"South\",\"Pears\",200.0,0.80",
                "\"North\",\"Plums\",75.0,2.25"), root(sales, copy));
        // The copy keeps the style, formats and alignment of its source. Product is right-aligned
        // as set, while the numeric columns show right alignment that the ops never set.
        assertEquals("{\"columns\":[\"Region\",\"Product\",\"Quantity\",\"Price\"],\"styles\":[{\"css\":\"background:red\",\"rows\":[1,0],"
                + "\"columns\":[2]}],\"formats\":[null,null,\"0.0\",\"0.00\"],\"columnAlignment\":[\"\",\"right\",\"right\",\"right\"]}",
                parts(sales, copy).get("metadata"));
    }

    @Test
    void combineAppendsRowsAndNewColumns() throws Exception {
        // Combine appends rows in ref order and adds Note as a new column, left empty for the
        // Sales rows. Missing reads a file that does not exist but has noFail set on the sheet,
        // which the replace inserts after the view, so it adds nothing and does not fail the
        // sheet.
        assertEquals(csv("\"Region\",\"Product\",\"Quantity\",\"Price\",\"Note\"", "\"North\",\"Apples\",10,1.5,", "\"South\",\"Pears\",200,0.8,",
                "\"North\",\"Plums\",75,2.25,", "\"West\",\"Figs\",3,4,\"new\""), root(SALES,
                sheet("More", "{'id':'text','content':'Region,Product,Quantity,Price,Note\\nWest,Figs,3,4,new'}", "{'id':'convert','type':'csv'}"),
                sheet("Missing", "{'id':'file','location':'data','path':'in/missing.csv'}").replace("}}", "},'noFail':true}"),
                sheet("All", "{'id':'combine','refs':['Sales','Missing','More']}")));
    }

    @Test
    void pivotGroupsRowsAndColumnsWithEveryFunction() throws Exception {
        // Region × Product with sum of Quantity. Combinations with no source rows stay empty, for
        // example North/Pears.
        assertEquals(csv("\"Region\",\"Apples\",\"Pears\",\"Plums\"", "\"North\",10,,75", "\"South\",,200,"),
                root(SALES, sheet("P", "{'id':'pivot','ref':'Sales','rows':['Region'],'cols':['Product'],'data':[['sum','Quantity']]}")));
        // With columns only, the result is one row whose headers join the column value and
        // "<Function> of <field>". North gives sum 10+75 = 85 and max price 2.25.
        assertEquals(csv("\"North Sum of Quantity\",\"North Max of Price\",\"South Sum of Quantity\",\"South Max of Price\"", "85,2.25,200,0.8"),
                root(SALES, sheet("P", "{'id':'pivot','ref':'Sales','cols':['Region'],'data':[['sum','Quantity'],['max','Price']]}")));
        // The data includes a blank key, a "B " with a trailing space, and a non-numeric V of x.
        String data = sheet("D", "{'id':'text','content':'K,N,V\\nb,2,1\\n,10,2\\nB ,2,3\\na,1,x\\na,10,4\\n'}", "{'id':'convert','type':'csv'}");
        // "b" and "B " share one group: V values 1 and 3 give sum 4, product 3, average 2, min 1,
        // max 3 and stdev √2 ≈ 1.414. In group a, the numeric functions skip x and see only 4:
        // count is 1, counta is 2, and stdev of one value is #DIV/0!. Concat gives "x4", and
        // textjoin with "/" gives "x/4". The null function sums N: 1+10 = 11. The blank key is
        // shown as "(blank)".
        assertEquals(csv("\"K\",\"Sum of V\",\"Product of V\",\"Average of V\",\"Min of V\",\"Max of V\",\"Count of V\",\"Count of V\","
                + "\"StdDev of V\",\"Concat of V\",\"Text Join of V\",\"Sum of N\"",
                "\"a\",4,4,4,4,4,1,2,#DIV/0!,\"x4\",\"x/4\",11", "\"b\",4,3,2,1,3,2,2,1.4142135623731,\"13\",\"1/3\",4",
                "\"(blank)\",2,2,2,2,2,1,1,#DIV/0!,\"2\",\"2\",10"), root(data, sheet("P", "{'id':'pivot','ref':'D','rows':['K'],'data':["
                + "['sum','V'],['product','V'],['average','V'],['min','V'],['max','V'],['count','V'],['counta','V'],['stdev','V'],"
                + "['concat','V'],['textjoin','/',true,'V'],[null,'N']]}")));
        // without settings the preview shows the source, to choose the fields from
        assertEquals(root(SALES), root(SALES, sheet("P", "{'id':'pivot','ref':'Sales'}")));
    }

    @Test
    void buildArchivesAuditPivotMetadataAndReportsNotesCarriedFromTheLastBuild() throws Exception {
        // The dir field comes from WebTestSupport and holds the data location that file sources
        // read.
        Files.writeString(dir.resolve("data/in/orders.csv"), DataBuilderJobTest.SALES_CSV);
        build(1);
        Path archive = home.resolve("jobs/job/builds/1/archive");
        // The first build has no notes, so the report holds only its NOTE and COLUMN headers
        // followed by the Orders columns.
        assertEquals(csv("\"NOTE\",\"COLUMN\",\"Region\",\"Product\",\"Quantity\",\"Price\""), Files.readString(archive.resolve("Notes.csv")));
        // The audit trail of a build with no edits holds only its header.
        assertEquals(csv("\"Timestamp\",\"User\",\"Key\",\"Column\",\"Before\",\"After\""), Files.readString(archive.resolve("Audit.csv")));
        assertEquals(csv("\"Region\",\"Apples\",\"Pears\",\"Plums\"", "\"North\",10,,75", "\"South\",,200,"), Files.readString(archive.resolve("Pivot.csv")));
        // The pivot metadata records the source sheet, the row and column field indexes in Orders,
        // and one value list per output row and column. The first column has null because it holds
        // the row labels.
        assertEquals("{\"colValues\":[null,[\"=Apples\"],[\"=Pears\"],[\"=Plums\"]],\"rowValues\":[[\"=North\"],[\"=South\"]],\"rowFields\":[0],"
                + "\"source\":\"Orders\",\"colFields\":[1]}",
                JSONObject.fromObject(Files.readString(archive.resolve("Pivot.csv.metadata"))).getString("pivotTable"));
        // a pivot without rows, columns or data passes its table through
        assertEquals(Files.readString(archive.resolve("Orders.csv")), Files.readString(archive.resolve("Copy.csv")));
        // The %BUILD_ID% and %JOB_NAME% placeholders are expanded from the build.
        assertEquals("Build 1 of job", Files.readString(archive.resolve("Text.txt")));

        // notes on Pears' Quantity and Plums' Region follow their rows (keyed by Product); those of gone rows are dropped
        assertEquals(200, post("job/job/1/alneren/note?path=Orders.csv&addresses=1:2;2:0", "alice", Map.of("note", "check")).statusCode());
        // Row 0 is Apples, which does not appear in the next input, so this note is expected to be
        // dropped.
        assertEquals(200, post("job/job/1/alneren/note?path=Orders.csv&addresses=0:1", "alice", Map.of("note", "gone")).statusCode());
        // The new input moves Plums to the first row, adds Kiwis, and moves Pears to the third
        // row.
        Files.writeString(dir.resolve("data/in/orders.csv"), "Region,Product,Quantity,Price\nNorth,Plums,75,2.25\nEast,Kiwis,1,1\nSouth,Pears,200,0.8\n");
        build(2);
        archive = home.resolve("jobs/job/builds/2/archive");
        assertEquals(csv("\"NOTE\",\"COLUMN\",\"Region\",\"Product\",\"Quantity\",\"Price\"", "\"check\",\"Region\",\"North\",\"Plums\",75,2.25",
                "\"check\",\"Quantity\",\"South\",\"Pears\",200,0.8"), Files.readString(archive.resolve("Notes.csv")));
        // The notes were moved by Product key: Plums/Region becomes 0:0 and Pears/Quantity becomes
        // 2:2, while the Apples note is gone.
        assertEquals("{\"0:0\":\"check\",\"2:2\":\"check\"}",
                JSONObject.fromObject(Files.readString(archive.resolve("Orders.csv.metadata"))).getString("notes"));
    }
}
