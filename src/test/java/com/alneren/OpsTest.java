/*
 * Drives each sheet op along one of two paths. One is a full job build over a temporary home,
 * checked against the archived Index.csv and its metadata. The other is a one-sheet preview
 * through the web front, checked as table text. Both paths read ITEMS_CSV from data/in. The tests
 * that start the front leave WebTestSupport.server set, and stopFront stops it and clears it after
 * each test.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;

import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.IntStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sheet ops, through DataBuilder builds of the launcher and sheet previews of /alneren/preview. */
class OpsTest {

    @BeforeAll
    static void privateTemporaryFolder() throws Exception {
        // each Jenkins start empties the plugin's temporary folder: keep this JVM's sort blocks away from other JVMs'
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("ops").toString());
    }

    /**
     * Mixed-case names, a blank Quantity for apricots and a seven-digit Pineapple quantity give
     * the ops text, blanks and thousands separators to work on.
     */
    static final String ITEMS_CSV = "Region,Product,Quantity,Price\nNorth,Apples,10,1.5\nSouth,Pears,200,0.8\n"
            + "North,Plums,75,2.25\nEast,apricots,,3\nWest,Pineapple,1234567,0.125\n";

    @TempDir
    Path dir;

    final DataBuilderJobTest jobs = new DataBuilderJobTest();

    @AfterEach
    void stopFront() throws Exception {
        // Only tests that called startFront leave a server behind. Setting it back to null keeps a
        // later build-only test from stopping it again.
        if (WebTestSupport.server != null) {
            WebTestSupport.stop();
            WebTestSupport.server = null;
        }
    }

    /** Starts the web front over a home whose "data" resource holds in/items.csv. */
    static void startFront() throws Exception {
        WebTestSupport.start(DataBuilderJobTest.sheets());
        // Written after the start, into the home's data resource folder, where ITEMS points with
        // in/items.csv.
        Files.writeString(WebTestSupport.dir.resolve("data/in/items.csv"), ITEMS_CSV);
    }

    static JSONObject op(String json) {
        return JSONObject.fromObject(json);
    }

    static JSONObject sheet(String source, JSONObject... ops) {
        return new JSONObject().element("name", "S").element("source", JSONObject.fromObject(source))
                .element("ops", JSONArray.fromObject(ops)).element("view", new JSONObject().element("id", "table"));
    }

    static final String ITEMS = "{'id':'file','location':'data','path':'in/items.csv','hasHeader':true,'typeDetect':true}";

    /** The table (the view's CSV without its header) and the metadata of a one-sheet preview. */
    static String[] preview(JSONObject sheet) throws Exception {
        Map<String, String> parts = WebTestSupport.preview(JSONArray.fromObject(new Object[] {sheet}).toString());
        String root = parts.get("root");
        // Index 0 drops the header line and turns each CRLF into a bar, so a table reads like
        // "A",1|"B",2|. Index 2 keeps the raw root. If the root has no CRLF, indexOf gives -1 and
        // index 0 is just the root minus its first character, which is why raw text is read from
        // index 2.
        return new String[] {root.substring(root.indexOf("\r\n") + 2).replace("\r\n", "|"), parts.get("metadata"), root};
    }

    Path home(JSONObject... sheets) throws Exception {
        // The CSV goes to dir/data/in, beside the home, which is where the data location of ITEMS
        // resolves for builds.
        Path home = DataBuilderJobTest.createHome(dir, DataBuilderJobTest.sheets(sheets));
        Files.writeString(dir.resolve("data/in/items.csv"), ITEMS_CSV);
        return home;
    }

    @Test
    void addAlignFormatHideOrderAndRenameShapeTheArchivedTable() throws Exception {
        // Pineapple's Total is 1234567*0.125 = 154320.875, shown by #,##0.0 as "154,320.9" and
        // quoted for its comma; apricots' blank Quantity gives 0.0. The Tag list splits only at
        // commas outside quotes, into four items, so "b, c" stays one cell and the fifth Tag is
        // empty. Region is hidden, and Total and Product lead ahead of the remaining columns in
        // their old order.
        Path home = home(sheet(ITEMS,
                DataBuilderJobTest.addColumn("Total", "=Quantity*Price"),
                op("{'id':'add','name':'Tag','type':'list','listValue':'a, \"b, c\", 3, =1+1'}"),
                op("{'id':'align','map':{'Product':'center','Missing':'left'}}"),
                op("{'id':'format','map':{'Price':'0.00','Total':'#,##0.0','Product':'\"Item \"@','Quantity':'0%'}}"),
                op("{'id':'hide','columns':['Region']}"),
                op("{'id':'order','columns':['Total','Product']}"),
                op("{'id':'rename','map':{'Product':'Item','Total':'Sum'}}")));

        assertEquals(0, jobs.build(home), jobs.log);
        // a formula or list column keeps its name; a format the formatter does not know gives #VALUE!
        assertEquals("\"Total\",\"Item\",\"Quantity\",\"Price\",\"Tag\"\r\n15.0,\"Item Apples\",#VALUE!,1.50,\"a\"\r\n"
                + "160.0,\"Item Pears\",#VALUE!,0.80,\"b, c\"\r\n168.8,\"Item Plums\",#VALUE!,2.25,3\r\n"
                + "0.0,\"Item apricots\",#VALUE!,3.00,#REF!\r\n\"154,320.9\",\"Item Pineapple\",#VALUE!,0.13,\r\n",
                DataBuilderJobTest.artifact(home, 1, "Index.csv"));
        // Entries follow the output columns Total, Item, Quantity, Price, Tag. Quantity's format
        // is null because 0% gave #VALUE!, and aligning the absent column Missing leaves no trace.
        assertEquals("{\"formats\":[\"#,##0.0\",\"\\\"Item \\\"@\",null,\"0.00\",null],"
                + "\"columnAlignment\":[\"right\",\"center\",\"\",\"right\",\"\"]}", DataBuilderJobTest.artifact(home, 1, "Index.csv.metadata"));
    }

    @Test
    void formatCodesShowNumbersDatesAndTextAsExcelDoes() throws Exception {
        startFront();
        // X holds a number, a negative number and a text over the three range rows. A to G each
        // copy X, so every format code is tried on all three.
        List<JSONObject> ops = new ArrayList<>(List.of(op("{'id':'add','name':'X','type':'list','listValue':'45292.75, -1234.5678, text'}")));
        "ABCDEFG".chars().forEach(name -> ops.add(DataBuilderJobTest.addColumn(String.valueOf((char) name), "=X")));
        ops.add(op("{'id':'format','map':{'A':'#,##0.00_)','B':'000.0?','C':'dddd, mmmm d, yyyy','D':'h:mm:ss AM/PM',"
                + "'E':'\\\\$0.0','F':'\"Item \"@','G':'0.0E+0'}}"));
        String[] result = preview(sheet("{'id':'range','size':'3'}", ops.toArray(new JSONObject[0])));
        // Row 2 shows the date and time codes of a negative number as hashes. Row 3 shows text
        // passing through every number format, with @ placing it after the literal Item. G's
        // 0.0E+0 gives #VALUE! and is stored as null in the metadata.
        assertEquals("1,45292.75,\"45,292.75 \",45292.75,\"Monday, January 1, 2024\",6:00:00 PM,$45292.8,45292.75,#VALUE!|"
                + "2,-1234.5678,\"-1,234.57 \",-1234.57,#########,#########,-$1234.6,-1234.5678,#VALUE!|"
                + "3,\"text\",\"text\",\"text\",\"text\",\"text\",\"text\",\"Item text\",\"#VALUE!\"|",
                result[0]);
        assertTrue(result[1].contains("\"formats\":[null,null,\"#,##0.00_)\",\"000.0?\",\"dddd, mmmm d, yyyy\",\"h:mm:ss AM/PM\",\"\\\\$0.0\",\"\\\"Item \\\"@\",null]"), result[1]);
    }

    @Test
    void numberFormatsRoundHalvesAwayFromZero() throws Exception {
        startFront();
        String[] result = preview(sheet("{'id':'range','size':'1'}", DataBuilderJobTest.addColumn("A", "=2.5"),
                DataBuilderJobTest.addColumn("B", "=-0.125"), DataBuilderJobTest.addColumn("C", "=-1234.5"),
                op("{'id':'format','map':{'A':'0','B':'0.00','C':'#,##0'}}")));
        // Halves round away from zero: 2.5 with 0 gives 3, -0.125 with 0.00 gives -0.13, and
        // -1234.5 with #,##0 gives -1,235, quoted for its comma.
        assertEquals("1,3,-0.13,\"-1,235\"|", result[0]);
    }

    @Test
    void filtersKeepRowsByEveryOperator() throws Exception {
        startFront();
        // Each case holds a column, the filter text and the products kept. The blank apricots
        // Quantity passes != but not <, !<, > or !>. In the >= case, the expected rows show the
        // operand read as the formula =LEN("abc")*25, which is 75, under a strict >, so Plums at
        // 75 is dropped.
        String[][] cases = {
            {"Product", "=pears", "Pears"}, {"Price", "=0.80", "Pears"}, {"Quantity", "!=75", "Apples Pears apricots Pineapple"},
            {"Quantity", ">75", "Pears Pineapple"}, {"Quantity", "!<75", "Pears Plums Pineapple"}, {"Quantity", "<75", "Apples"},
            {"Quantity", "!>75", "Apples Plums"}, {"Quantity", ">=LEN(\"abc\")*25", "Pears Pineapple"},
            {"Product", "^p", "Pears Plums Pineapple"}, {"Product", "!^p", "Apples apricots"},
            {"Product", "$s", "Apples Pears Plums apricots"}, {"Product", "!$s", "Pineapple"},
            {"Product", "(pl", "Apples Plums Pineapple"}, {"Product", "!(pl", "Pears apricots"},
            {"Region", "?north, east", "Apples Plums apricots"}, {"Region", "!?north, east", "Pears Pineapple"}};
        for (String[] c : cases) {
            JSONObject filter = new JSONObject().element("id", "filter").element("map", new JSONObject().element(c[0], c[1]));
            String table = preview(sheet(ITEMS, op("{'id':'format','map':{'Price':'0.00'}}"), filter))[0];
            // The regex keeps the first quoted field after a comma in each row, which is Product.
            // The result lists the kept products in row order; for example, =pears keeps Pears, so
            // equality ignores case.
            assertEquals(c[2], String.join(" ", table.replaceAll("[^|]*?,\"([^\"]*)\"[^|]*\\|", "$1 ").trim()), c[1]);
        }
    }

    @Test
    void sortOrdersByKeysWithBlanksLastAcrossSortedBlocks() throws Exception {
        startFront();
        // Descending Quantity still puts apricots' blank last. The second sort takes Region
        // ascending and Product descending, so within North Plums comes before Apples.
        assertEquals("\"West\",\"Pineapple\",1234567,0.125|\"South\",\"Pears\",200,0.8|\"North\",\"Plums\",75,2.25|"
                + "\"North\",\"Apples\",10,1.5|\"East\",\"apricots\",,3|", preview(sheet(ITEMS, op("{'id':'sort','columns':['-Quantity']}")))[0]);
        assertEquals("\"East\",\"apricots\",,3|\"North\",\"Plums\",75,2.25|\"North\",\"Apples\",10,1.5|\"South\",\"Pears\",200,0.8|"
                + "\"West\",\"Pineapple\",1234567,0.125|", preview(sheet(ITEMS, op("{'id':'sort','columns':['+Region','-Product']}")))[0]);

        // 400000 rows of 2 cells: more than the 750000 cells of one sorted block, so two blocks (on disk, in memory) are merged
        String[] rows = preview(sheet("{'id':'range','size':'400000'}", DataBuilderJobTest.addColumn("K", "=N*7919-FLOOR(N*7919/400000,1)*400000"),
                op("{'id':'sort','columns':['+K']}")))[0].split("\\|");
        assertEquals(400000, rows.length);
        assertEquals("17679,1", rows[1]);
        assertTrue(IntStream.range(0, rows.length).allMatch(i -> rows[i].endsWith("," + i)));
    }

    @Test
    void styleMarksColumnsAndRuleRowsAndWarnsOfMatches() throws Exception {
        // Collects what TableErrorTracker logs during the build. The handler is closed in finally,
        // which flushes it, before its text is read.
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(warnings, new SimpleFormatter());
        Logger logger = Logger.getLogger(TableErrorTracker.class.getName());
        logger.addHandler(handler);
        // Sorted by descending Price, the rows are apricots, Plums, Apples, Pears, Pineapple.
        // Quantity>50 holds at rows 1, 3 and 4, stored as 1, 3-2 = 1 and 4-4 = 0. Columns 2 and 3
        // become 2 and 0. The trailing ';' of bg is not doubled, and the style with no rule or
        // columns has neither list.
        Path home = home(sheet(ITEMS,
                op("{'id':'style','columns':['Quantity','Price'],'rule':'=Quantity>50','bg':'#ffcc00;','fg':'red','warn':true}"),
                op("{'id':'style','bg':'lightblue'}"), op("{'id':'sort','columns':['-Price']}")));
        try {
            assertEquals(0, jobs.build(home), jobs.log);
        } finally {
            handler.close();
            logger.removeHandler(handler);
        }
        // rows and columns are offsets from the one after the previous entry, in the sorted output
        assertEquals("{\"styles\":[{\"css\":\"background:#ffcc00;color:red\",\"rows\":[1,1,0],\"columns\":[2,0]},"
                + "{\"css\":\"background:lightblue\"}],\"formats\":[null,null,null,null]}", DataBuilderJobTest.artifact(home, 1, "Index.csv.metadata"));
        assertTrue(warnings.toString(StandardCharsets.UTF_8).contains("job #1 had 3 occurrences of Quantity>50 in S"), warnings.toString());
    }

    @Test
    void notesFollowTheirKeyRowAndColumnToTheNextBuild() throws Exception {
        // In build 1, the rows are Apples, Pears, Plums over the columns Product, Price, Qty, so
        // note 1:1 is on Pears' Price and 2:0 on Plums' Product. Build 2 reorders the rows and
        // columns and puts Kiwis first. Keyed by Product, the notes move to 1:1 for Plums' Product
        // and 3:2 for Pears' Price.
        Path home = home(sheet("{'id':'file','location':'data','path':'in/notes.csv','hasHeader':true,'typeDetect':true}",
                op("{'id':'notes','columns':['Product']}")));
        Files.writeString(dir.resolve("data/in/notes.csv"), "Product,Price,Qty\nApples,1.5,10\nPears,0.8,200\nPlums,2.25,75\n");
        assertEquals(0, jobs.build(home), jobs.log);
        Path metadata = home.resolve("jobs/job/builds/1/archive/Index.csv.metadata");
        assertEquals("{\"notes\":{},\"formats\":[null,null,null]}", Files.readString(metadata));
        // notes a user gave to build 1: "row:column" of the data rows
        Files.writeString(metadata, "{\"notes\":{\"1:1\":\"check price\",\"2:0\":\"seasonal\"},\"formats\":[null,null,null]}");

        Files.writeString(dir.resolve("data/in/notes.csv"), "Qty,Product,Price\n5,Kiwis,4\n75,Plums,2.5\n10,Apples,1.5\n200,Pears,0.9\n");
        assertEquals(0, jobs.build(home), jobs.log);
        assertEquals("{\"notes\":{\"1:1\":\"seasonal\",\"3:2\":\"check price\"},\"formats\":[null,null,null]}",
                DataBuilderJobTest.artifact(home, 2, "Index.csv.metadata"));
    }

    @Test
    void convertReadsAFileAsTheGivenType() throws Exception {
        startFront();
        Path in = WebTestSupport.dir.resolve("data/in");
        Files.writeString(in.resolve("list.txt"), "Name;Qty\nA;1\nB;2\n");
        Files.writeString(in.resolve("items.dat"), "{\"items\":[{\"name\":\"a\",\"qty\":1},{\"name\":\"b\",\"qty\":2}]}");
        String list = "{'id':'file','location':'data','path':'in/list.txt','hasHeader':true,'typeDetect':true}";

        // Without a convert op the file is not split into cells, so only the raw root is compared.
        assertEquals("Name;Qty\nA;1\nB;2\n", preview(sheet(list))[2]);
        String[] csv = preview(sheet(list, op("{'id':'convert','type':'csv'}")));
        assertEquals("\"A\",1|\"B\",2|", csv[0]);
        // The metadata records the csv source type and the ; separator found in the file.
        assertTrue(csv[1].startsWith("{\"sourceType\":\"csv\",\"separator\":\";\""), csv[1]);
        // A path such as items/name takes one field per array element and becomes the header
        // "items name".
        String[] json = preview(sheet("{'id':'file','location':'data','path':'in/items.dat'}",
                op("{'id':'convert','type':'json','columns':['items/name','items/qty']}")));
        assertEquals("\"items name\",\"items qty\"\r\n\"a\",1\r\n\"b\",2\r\n", json[2]);
    }

    @Test
    void decryptReadsPasswordEncryptedFiles() throws Exception {
        startFront();
        SystemCredentialsProvider store = SystemCredentialsProvider.getInstance();
        // The CBC file is keyed by the secret-text credential, and the CTR file by the password of
        // the username/password credential.
        store.getCredentials().add(new StringCredentialsImpl(CredentialsScope.GLOBAL, "key", "", Secret.fromString("s3cret")));
        store.getCredentials().add(new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, "login", "", "bob", "pa55"));
        Path in = WebTestSupport.dir.resolve("data/in");
        // The 32 and 16 match the 256- and 128-bit ciphers named in the decrypt ops. Each
        // decrypted preview must equal the plain table.
        Files.write(in.resolve("cbc.enc"), ComparisonDocumentFileSourcesTest.encrypt(ITEMS_CSV, "AES/CBC/PKCS5Padding", 32, "s3cret"));
        Files.write(in.resolve("ctr.enc"), ComparisonDocumentFileSourcesTest.encrypt(ITEMS_CSV, "AES/CTR/NoPadding", 16, "pa55"));
        String table = preview(sheet(ITEMS))[0];

        assertEquals(table, preview(sheet(ITEMS.replace("items.csv", "cbc.enc"),
                op("{'id':'decrypt','cipher':'aes-256-cbc','passwordId':'key','type':'csv'}")))[0]);
        assertEquals(table, preview(sheet(ITEMS.replace("items.csv", "ctr.enc"),
                op("{'id':'decrypt','cipher':'aes-128-ctr','passwordId':'login','type':'csv'}")))[0]);
        // Without a decrypt op, the same file yields a root whose detail says the content is
        // encrypted.
        String undecrypted = preview(sheet(ITEMS.replace("items.csv", "cbc.enc")))[2];
        assertTrue(undecrypted.contains("\"detail\":\"Content is encrypted\""), undecrypted);
    }
}
