/*
 * Runs end-to-end builds from sheet definitions written as single-quoted JSON and checks the files
 * each build archives. The checks cover keyed and unkeyed comparisons of two small CSV inputs, a
 * summary pivoting one comparison's results, HTML and PDF documents, XSLT outputs, wildcard and
 * folder file sources, and decrypted inputs. Most tests write their inputs under the per-test
 * temporary directory and call build, which creates a job home through DataBuilderJobTest, runs
 * one build and records the archive path. The static helpers only assemble JSON fragments, so
 * tests compose sheets by string concatenation, and read and pdfText work only after build has set
 * archive.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The comparison, comparison summary, document, XSLT and file sources, through DataBuilder builds. */
class ComparisonDocumentFileSourcesTest {

    /**
     * Left input with ids 1, 2, 3 and 5; id 3 exists only here, so keyed comparisons report it as
     * missing in Right.
     */
    static final String LEFT = "Id,Name,Amount\n1,Ann,10\n2,Bob,20\n3,Cy,30\n5,Ed,50\n";
    /**
     * Right differs from LEFT: id 1 has Amount 10.05, id 2 has 25 instead of 20, id 4 exists only
     * here, and the Extra column has no counterpart on the left.
     */
    static final String RIGHT = "Id,Name,Amount,Extra\n1,Ann,10.05\n2,Bob,25,x\n4,Di,40,y\n5,Ed,50,z\n";
    /**
     * Opening tag shared by the four stylesheets; each one appends its own output element and
     * templates and then closes the stylesheet. The fo prefix is declared for the PDF stylesheet
     * and kept out of results.
     */
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
            + "xmlns:fo='http://www.w3.org/1999/XSL/Format' exclude-result-prefixes='fo'>";

    /**
     * JUnit gives each test a fresh directory; both the data files and the job home are created
     * beneath it.
     */
    @TempDir
    Path dir;

    /**
     * Used for its build method and its log, which becomes the assertion message when a build
     * result is unexpected.
     */
    final DataBuilderJobTest job = new DataBuilderJobTest();

    /**
     * Set by build and null until then, so read and pdfText must follow a build call.
     */
    Path archive;

    /** Builds a job of the sheets (JSON objects, single quotes allowed) over the files in/left.csv and in/right.csv. */
    void build(String sheets, String... parameters) throws Exception {
        // Callers pass sheets as a comma-joined list without brackets; the brackets are added
        // here.
        Path home = DataBuilderJobTest.createHome(dir, new JSONObject().element("sheets", JSONArray.fromObject("[" + sheets + "]")));
        // Files.writeString creates no parent folders, so data/in must already exist after
        // createHome.
        Files.writeString(dir.resolve("data/in/left.csv"), LEFT);
        Files.writeString(dir.resolve("data/in/right.csv"), RIGHT);
        // The build must return 0; on any other result the job log is shown as the failure
        // message. Parameters are NAME=value strings, such as WHO=me in the XSLT test.
        assertEquals(0, job.build(home, parameters), job.log);
        // Each test runs one build, so its outputs are read from build 1.
        archive = home.resolve("jobs/job/builds/1/archive");
    }

    /**
     * Every sheet uses the table view; source is inserted unquoted, so it must already be an
     * object string. For example, sheet("N", "{'id':'x'}") gives
     * {'name':'N','source':{'id':'x'},'view':{'id':'table'}}.
     */
    static String sheet(String name, String source) {
        return "{'name':'" + name + "','source':" + source + ",'view':{'id':'table'}}";
    }

    /**
     * more is appended inside the source object, so it must start with a comma, as in
     * ",'wildcards':'all'".
     */
    static String file(String name, String path, String more) {
        return sheet(name, "{'id':'file','location':'data','path':'" + path + "'" + more + "}");
    }

    /**
     * The trailing comma lets the next sheet be appended directly.
     */
    static final String LEFT_RIGHT = file("Left", "in/left.csv", "") + "," + file("Right", "in/right.csv", "") + ",";

    /**
     * Files.readString decodes UTF-8 and keeps a leading byte order mark, which the Xml.xml
     * expectation includes.
     */
    String read(String name) throws Exception {
        return Files.readString(archive.resolve(name));
    }

    /**
     * CSV outputs end every row with CRLF, including the last one; lines("a", "b") gives
     * "a\r\nb\r\n".
     */
    static String lines(String... lines) {
        return String.join("\r\n", lines) + "\r\n";
    }

    /**
     * page is 1-based, as PDFTextStripper counts pages.
     */
    String pdfText(String name, int page) throws Exception {
        try (PDDocument document = PDDocument.load(archive.resolve(name).toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            // Normalising line separators keeps the expectations valid on every platform.
            return stripper.getText(document).replace(System.lineSeparator(), "\n");
        }
    }

    /**
     * Three comparisons of the same inputs: keyed record pairs with an absolute tolerance, keyed
     * field pairs with a relative one, and unkeyed pairing limited by maxMismatches.
     */
    @Test
    void comparisonPairsRecordsOrFieldsByKeysSortedOrLookingAhead() throws Exception {
        build(LEFT_RIGHT
                + sheet("Records", "{'id':'compare','left':'Left','right':'Right','keys':['Id'],'tolerances':{'Amount':'0.1'}}") + ","
                + sheet("Fields", "{'id':'compare','left':'Left','right':'Right','keys':['Id'],'format':'field-pairs',"
                        + "'sorted':true,'tolerances':{'Amount':'10%R'}}") + ","
                + sheet("Rows", "{'id':'compare','left':'Left','right':'Right','maxMismatches':1}"));

        // Id 1 matches because 10.05 - 10 = 0.05 is within 0.1, while id 2 differs by 5. The two
        // sides' columns are interleaved as (L)/(R) pairs, and Extra appears only as (R).
        assertEquals(lines("\"RESULT\",\"Id\",\"Name (L)\",\"Name (R)\",\"Amount (L)\",\"Amount (R)\",\"Extra (R)\"",
                "\"Match\",1,\"Ann\",\"Ann\",10,10.05,", "\"Mismatch\",2,\"Bob\",\"Bob\",20,25,\"x\"",
                "\"Missing in Right\",3,\"Cy\",,30,,", "\"Missing in Left\",4,,\"Di\",,40,\"y\"", "\"Match\",5,\"Ed\",\"Ed\",50,50,\"z\""),
                read("Records.csv"));
        // the mismatched Amount pair of row 2 (offsets: rows [1], columns 4 and 4+0+1) and the unpaired column
        assertEquals("[{\"css\":\"background:#F0F0F0\",\"columns\":[6]},{\"css\":\"background:#FFE699\",\"rows\":[1],\"columns\":[4,0]}]",
                JSONObject.fromObject(read("Records.csv.metadata")).getString("styles"));
        // Each key yields one row per compared column plus an Unmatched Column row for Extra, and
        // each of those rows repeats the record's RESULT. Under 10%R, id 1's Amount passes and id
        // 2's Amount of 20 against 25 fails. MATCH stays empty when one side is missing.
        assertEquals(lines("\"RESULT\",\"Id\",\"COLUMN\",\"Left\",\"Right\",\"MATCH\"",
                "\"Match\",1,\"Name\",\"Ann\",\"Ann\",TRUE", "\"Match\",1,\"Amount\",10,10.05,TRUE", "\"Unmatched Column\",1,\"Extra\",,,",
                "\"Mismatch\",2,\"Name\",\"Bob\",\"Bob\",TRUE", "\"Mismatch\",2,\"Amount\",20,25,FALSE", "\"Unmatched Column\",2,\"Extra\",,\"x\",",
                "\"Missing in Right\",3,\"Name\",\"Cy\",,", "\"Missing in Right\",3,\"Amount\",30,,", "\"Unmatched Column\",3,\"Extra\",,,",
                "\"Missing in Left\",4,\"Name\",,\"Di\",", "\"Missing in Left\",4,\"Amount\",,40,", "\"Unmatched Column\",4,\"Extra\",,\"y\",",
                "\"Match\",5,\"Name\",\"Ed\",\"Ed\",TRUE", "\"Match\",5,\"Amount\",50,50,TRUE", "\"Unmatched Column\",5,\"Extra\",,\"z\","),
                read("Fields.csv"));
        // without keys rows pair when most of their columns match; past one mismatch per column they are ignored
        assertEquals(lines("\"RESULT\",\"Id (L)\",\"Id (R)\",\"Name (L)\",\"Name (R)\",\"Amount (L)\",\"Amount (R)\",\"Extra (R)\"",
                "\"Mismatch\",1,1,\"Ann\",\"Ann\",10,10.05,", "\"Mismatch Ignored\",2,2,\"Bob\",\"Bob\",20,25,\"x\"",
                "\"Mismatch\",3,4,\"Cy\",\"Di\",30,40,\"y\"", "\"Match\",5,5,\"Ed\",\"Ed\",50,50,\"z\""),
                read("Rows.csv"));
    }

    /**
     * A compare-summary sheet counts another comparison's results and describes a pivot table over
     * it in the metadata.
     */
    @Test
    void comparisonSummaryCountsResultsWithPivotFilters() throws Exception {
        // The summary is defined before the comparison it names in ref.
        build(LEFT_RIGHT + sheet("Summary", "{'id':'compare-summary','ref':'Compare'}") + ","
                + sheet("Compare", "{'id':'compare','left':'Left','right':'Right','keys':['Id']}"));

        // With no tolerance, both Amount differences fail: 0.05 for id 1 and 5 for id 2. That
        // gives 2 mismatches, all in Amount and none in Name, 1 match (id 5), and one missing row
        // per side.
        assertEquals(lines("\"RESULT\",\"MISMATCH COLUMN\",\"NOTES\",\"COUNT\"", "\"Matches\",,,1", "\"Mismatches\",,,2",
                "\"Mismatches\",\"Name\",,0", "\"Mismatches\",\"Amount\",,2", "\"Missing in Left\",,,1", "\"Missing in Right\",,,1"),
                read("Summary.csv"));
        JSONObject pivot = JSONObject.fromObject(read("Summary.csv.metadata")).getJSONObject("pivotTable");
        assertEquals("Compare", pivot.getString("source"));
        // In Compare's layout these are RESULT, Name (L), Name (R), Amount (L) and Amount (R);
        // each rowValues entry has one slot per field.
        assertEquals("[0,2,3,4,5]", pivot.getString("rowFields"));
        String style = "\".background:#FFE699\"";
        // Filters match RESULT values written with an = prefix; the two per-column Mismatch rows
        // put the highlight style in the Name pair slots or the Amount pair slots.
        assertEquals("[[\"=Match\",null,null,null,null],[\"=Mismatch\",null,null,null,null],"
                + "[\"=Mismatch\"," + style + "," + style + ",null,null],[\"=Mismatch\",null,null," + style + "," + style + "],"
                + "[\"=Missing in Left\",null,null,null,null],[\"=Missing in Right\",null,null,null,null]]", pivot.getString("rowValues"));
    }

    /**
     * One op list is rendered both as HTML and as PDF, with links, proportional blocks, a break
     * and bordered sheets.
     */
    @Test
    void documentLaysOutTextBlocksAndSheetsAsHtmlOrPdf() throws Exception {
        // The PDF sheet puts a landscape page op before these same ops.
        String ops = "{'id':'text','value':'Report [[https://example.org/r|online]]','fontweight':'bold'},"
                + "{'id':'block','direction':'row','ops':[{'id':'text','value':'A','width':'30%'},{'id':'text','value':'B','width':'70%'}]},"
                + "{'id':'break'},{'id':'sheet','ref':'Left','bordercolor':'red'},{'id':'sheet','ref':'Note'}";
        // Note is a text source, so the final sheet op in the documents renders plain text rather
        // than a table.
        build(file("Left", "in/left.csv", "") + "," + sheet("Note", "{'id':'text','content':'The end'}") + ","
                + sheet("Html", "{'id':'document','format':'html','ops':[" + ops + "]}") + ","
                + sheet("Pdf", "{'id':'document','format':'pdf','ops':[{'id':'page','orient':'landscape'}," + ops + "]}"));

        // Dropping whitespace around line breaks makes the checks independent of indentation.
        String html = read("Html.html").replaceAll("\\s*\n\\s*", "");
        assertTrue(html.startsWith("<html><head><title>Html</title><style>"), html);
        // The [[address|label]] form renders as a link on the label, and fontweight maps to the
        // CSS font-weight.
        assertTrue(html.contains("<p style=\"font-weight:bold;\">Report<a href=\"https://example.org/r\" style=\"color:inherit;\" "
                + "target=\"_top\">online</a></p>"), html);
        // a row of widths adds a cell for the rest; a break is a rule
        assertTrue(html.contains("<td style=\"width:30%;\"><p>A</p></td><td style=\"width:70%;\"><p>B</p></td><td><p/></td>"
                + "</tr></table></div></td></tr></table><hr/><table"), html);
        // bordercolor produces a solid 1px frame, a line under the header row and left borders
        // between cells.
        assertTrue(html.contains("<div style=\"border-width:1px;border-color:red;border-style:solid;\"><table width=\"100%\">"
                + "<tr style=\"vertical-align:top;border-bottom:1px;border-color:red;text-align:center;border-style:solid;\">"
                + "<td style=\"text-align:center;\"><p style=\"margin:4px 6px;\">Id</p></td>"), html);
        // Numeric cells are right aligned, and the document ends with the Note text after the
        // bordered table.
        assertTrue(html.endsWith("<td style=\"text-align:right;\"><p style=\"margin:4px 6px;\">5</p></td><td style=\"border-left:1px;"
                + "border-color:red;border-style:solid;\"><p style=\"margin:4px 6px;\">Ed</p></td><td style=\"text-align:right;"
                + "border-left:1px;border-color:red;border-style:solid;\"><p style=\"margin:4px 6px;\">50</p></td></tr></table></div>"
                + "</td></tr></table><table width=\"100%\"><tr style=\"vertical-align:top;\"><td><p>The end</p></td></tr></table></body></html>"), html);

        try (PDDocument document = PDDocument.load(archive.resolve("Pdf.pdf").toFile())) {
            // The break op starts a second page.
            assertEquals(2, document.getNumberOfPages());
            assertEquals("Pdf", document.getDocumentInformation().getTitle());
            // Page index 1 is the second page; it is wider than tall, so the landscape setting
            // still holds after the break.
            assertTrue(document.getPage(1).getMediaBox().getWidth() > document.getPage(1).getMediaBox().getHeight());
        }
        // Only the link label appears in the text, and the two block cells share one line.
        assertEquals("Report online\nA B\n", pdfText("Pdf.pdf", 1));
        // Table cells on the second page are extracted separated by spaces, followed by the note.
        assertEquals("Id Name Amount\n1 Ann 10\n2 Bob 20\n3 Cy 30\n5 Ed 50\nThe end\n", pdfText("Pdf.pdf", 2));
    }

    /**
     * A font size that the PDF renderer rejects makes the build return 1, and the renderer's
     * message appears in the log.
     */
    @Test
    void pdfDocumentThatCannotBeSavedFailsTheBuild() throws Exception {
        // No data files are written because this document reads none.
        Path home = DataBuilderJobTest.createHome(dir, new JSONObject().element("sheets", JSONArray.fromObject("["
                + sheet("Pdf", "{'id':'document','format':'pdf','ops':[{'id':'text','value':'T','fontsize':'huge'}]}") + "]")));
        assertEquals(1, job.build(home), job.log);
        assertTrue(job.log.contains("Invalid property value encountered in font-size=\"huge\""), job.log);
    }

    /**
     * Percentage heights on top-level texts and blocks are converted to viewport units in HTML.
     */
    @Test
    void htmlDocumentSizesTopLevelTextsByTheViewportAsBlocks() throws Exception {
        build(sheet("Html", "{'id':'document','format':'html','ops':[{'id':'text','value':'T','height':'50%'},"
                + "{'id':'block','height':'40%','ops':[{'id':'text','value':'B'}]}]}"));

        // Here the output is read as Index.html, not as Html.html.
        String html = read("Index.html");
        // 50% becomes 50vh.
        assertTrue(html.contains("<p style=\"height:50vh;\">T</p>"), html);
        assertTrue(html.contains("<div style=\"height:40vh;\">"), html);
    }

    @Test
    void xsltTransformsSheetsToTextXmlHtmlAndPdf() throws Exception {
        // document('Right') loads the Right sheet by name; its 4 rows make count($r) 4, and the
        // fourth row's Extra is z, so the output ends with "4,z".
        String text = XSL + "<xsl:output method='text'/><xsl:param name='WHO'/><xsl:variable name='r' select=\"document('Right')/table/row\"/>"
                + "<xsl:template match='/'><xsl:value-of select='$WHO'/>:<xsl:for-each select='table/row'>"
                + "<xsl:value-of select='Name'/>=<xsl:value-of select='Amount'/>;</xsl:for-each>"
                + "<xsl:value-of select=\"count($r)\"/>,<xsl:value-of select='$r[4]/Extra'/></xsl:template></xsl:stylesheet>";
        // Amount * 2 is numeric XPath, so Ann's 10 becomes 20.
        String xml = XSL + "<xsl:output method='xml'/><xsl:template match='/'><items><xsl:for-each select='table/row'>"
                + "<item id='{Id}'><xsl:value-of select='Amount * 2'/></item></xsl:for-each></items></xsl:template></xsl:stylesheet>";
        String html = XSL + "<xsl:output method='html'/><xsl:template match='/'><html><body><xsl:for-each select='table/row'>"
                + "<p><xsl:value-of select='Name'/></p></xsl:for-each></body></html></xsl:template></xsl:stylesheet>";
        // The fo:pdf method makes the XSL-FO result render as a PDF; each name becomes one block
        // on an A4 page.
        String pdf = XSL + "<xsl:output method='fo:pdf'/><xsl:template match='/'><fo:root><fo:layout-master-set>"
                + "<fo:simple-page-master master-name='A4' page-width='210mm' page-height='297mm'><fo:region-body/>"
                + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='A4'>"
                + "<fo:flow flow-name='xsl-region-body'><xsl:for-each select='table/row'><fo:block><xsl:value-of select='Name'/>"
                + "</fo:block></xsl:for-each></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";
        StringBuilder sheets = new StringBuilder(LEFT_RIGHT);
        // Each pair holds a sheet name and a stylesheet; all four transform Left.
        String[][] transforms = {{"Text", text}, {"Xml", xml}, {"Html", html}, {"Pdf", pdf}};
        // Building with JSONObject escapes the stylesheets' own quotes, which hand-written
        // single-quoted fragments could not contain.
        for (String[] t : transforms) {
            sheets.append(new JSONObject().element("name", t[0]).element("view", JSONObject.fromObject("{'id':'table'}"))
                    .element("source", new JSONObject().element("id", "xslt").element("ref", "Left").element("xslt", t[1]))).append(",");
        }
        // The trailing comma is removed before build adds brackets; WHO=me fills the WHO
        // xsl:param.
        build(sheets.substring(0, sheets.length() - 1), "WHO=me");

        // Each output extension follows its method: txt, xml, htm and pdf.
        assertEquals("me:Ann=10;Bob=20;Cy=30;Ed=50;4,z", read("Text.txt"));
        // The XML output starts with a byte order mark followed by the declaration.
        assertEquals("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?><items><item id=\"1\">20</item><item id=\"2\">40</item>"
                + "<item id=\"3\">60</item><item id=\"5\">100</item></items>", read("Xml.xml"));
        // Line endings and indentation are normalised before comparing.
        assertEquals("<html>\n<body>\n<p>Ann</p>\n<p>Bob</p>\n<p>Cy</p>\n<p>Ed</p>\n</body>\n</html>\n",
                read("Html.htm").replaceAll("\r?\n\\s*", "\n"));
        assertEquals("Ann\nBob\nCy\nEd\n", pdfText("Pdf.pdf", 1));
    }

    /**
     * Checks the wildcard modes of file sources and the listing of a folder whose path ends in a
     * slash.
     */
    @Test
    void fileSourceReadsTheNewestMatchCombinesAllOrListsAFolder() throws Exception {
        Path parts = Files.createDirectories(dir.resolve("data/parts"));
        Instant older = Instant.parse("2024-01-01T10:00:00Z");
        Instant newer = Instant.parse("2024-02-01T10:00:00Z");
        // p1.csv is newer than p2.csv, so the default wildcard mode reads only p1.csv.
        write(parts.resolve("a/p1.csv"), "\uFEFFId,Name\n1,Ann", newer);
        // The parts differ in byte order mark, quoting and line endings; the outputs show them
        // parsed the same way.
        write(parts.resolve("b/p2.csv"), "\uFEFF\"Id\",\"Name\"\r\n2,Bob\r\n3,\"C,y\"\r\n", older);
        write(parts.resolve("a/t1.txt"), "one", older);
        write(parts.resolve("b/t2.txt"), "two\n", newer);
        write(parts.resolve("x1.xml"), "<?xml version=\"1.0\"?>\n<r>1</r>", older);
        write(parts.resolve("x2.xml"), "<?xml version=\"1.0\"?>\n<r>2</r>\n", newer);
        Files.createDirectories(parts.resolve("a/sub"));
        // The folder listing shows this subfolder's time, so the time is fixed after the folder is
        // created.
        Files.setLastModifiedTime(parts.resolve("a/sub"), FileTime.from(older));

        // * matches one folder level, ** matches nested folders, and {1,2} lists alternatives.
        build(file("Newest", "parts/*/p?.csv", "") + "," + file("All", "parts/*/p?.csv", ",'wildcards':'all'") + ","
                + file("Text", "parts/**/t*.txt", ",'wildcards':'all'") + "," + file("Xml", "parts/x{1,2}.xml", ",'wildcards':'all'")
                + "," + file("Folder", "parts/a/", ""));

        assertEquals(lines("\"Id\",\"Name\"", "1,\"Ann\""), read("Newest.csv"));
        // The header appears once; the older p2.csv rows come before the newer p1.csv row.
        assertEquals(lines("\"Id\",\"Name\"", "2,\"Bob\"", "3,\"C,y\"", "1,\"Ann\""), read("All.csv"));
        // A newline is added after "one", which has none of its own.
        assertEquals("one\ntwo\n", read("Text.txt"));
        // The XML parts are wrapped in a root element, and their own declarations are dropped.
        assertEquals("<?xml version=\"1.0\"?>\n<root>\n<r>1</r>\n<r>2</r>\n</root>", read("Xml.xml"));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The listing formats times in the system zone, so the expected times are formatted the
        // same way.
        String oldTime = format.format(LocalDateTime.ofInstant(older, ZoneId.systemDefault()));
        String newTime = format.format(LocalDateTime.ofInstant(newer, ZoneId.systemDefault()));
        // The listing order is not fixed, so every row except the header is sorted before
        // comparing.
        String[] folder = read("Folder.csv").split("\r\n");
        Arrays.sort(folder, 1, folder.length);
        // p1.csv is 16 bytes: 3 bytes of UTF-8 byte order mark plus 13 characters; the folder row
        // has an empty size.
        assertEquals(Arrays.asList("\"Name\",\"Date\",\"Size\"", "\"p1.csv\"," + newTime + ",16", "\"sub\"," + oldTime + ",",
                "\"t1.txt\"," + oldTime + ",3"), Arrays.asList(folder));
    }

    /**
     * Creates parent folders, writes the content and then sets the modified time.
     */
    static void write(Path path, String content, Instant time) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        // The time is set last, because writing would overwrite it.
        Files.setLastModifiedTime(path, FileTime.from(time));
    }

    /** Data encrypted as by {@code openssl enc -CIPHER -pbkdf2 -salt -pass pass:PASSWORD}. */
    static byte[] encrypt(String data, String transformation, int keyLength, String password) throws Exception {
        // The 8-byte salt goes into the output header so the decryptor can derive the same key.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        // One PBKDF2 run with 10000 iterations gives the key followed by a 16-byte IV; for a
        // 32-byte key it requests (32 + 16) * 8 = 384 bits.
        byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, (keyLength + 16) * 8)).getEncoded();
        Cipher cipher = Cipher.getInstance(transformation);
        // The first keyLength bytes form the AES key and the next 16 bytes form the IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, keyLength, "AES"), new IvParameterSpec(keyAndIv, keyLength, 16));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output layout is the ASCII marker, then the salt, then the ciphertext.
        out.writeBytes("Salted__".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(salt);
        out.writeBytes(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        return out.toByteArray();
    }

    /**
     * decrypt ops read their passwords from stored credentials, using either a secret text or a
     * username and password.
     */
    @Test
    void encryptedFilesAreDecryptedWithAStoredPassword() throws Exception {
        Path enc = Files.createDirectories(dir.resolve("data/enc"));
        // aes-256-cbc needs a 32-byte key; the password matches the secret stored under id text.
        Files.write(enc.resolve("left.csv"), encrypt(LEFT, "AES/CBC/PKCS5Padding", 32, "s3cret"));
        // aes-128-ctr needs a 16-byte key, and CTR mode uses no padding; the password matches the
        // login credential.
        Files.write(enc.resolve("a.dat"), encrypt("Id,Name\n1,Ann\n", "AES/CTR/NoPadding", 16, "pa55"));
        Files.write(enc.resolve("b.dat"), encrypt("Id,Name\n2,Bob\n", "AES/CTR/NoPadding", 16, "pa55"));
        // a.dat gets an older time than b.dat, whose time was set when it was written, so Ann's
        // row comes before Bob's in the combined output.
        Files.setLastModifiedTime(enc.resolve("a.dat"), FileTime.from(Instant.parse("2024-01-01T00:00:00Z")));
        Files.createDirectories(dir.resolve("home"));
        // The credentials file in the home holds id text as a secret text and id login as a
        // username and password; passwordId selects between them.
        Files.writeString(dir.resolve("home/credentials.xml"), "<com.cloudbees.plugins.credentials.SystemCredentialsProvider><credentials>"
                + "<org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl><id>text</id><secret>s3cret</secret>"
                + "</org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl>"
                + "<com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl><id>login</id><username>u</username>"
                + "<password>pa55</password></com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl>"
                + "</credentials></com.cloudbees.plugins.credentials.SystemCredentialsProvider>");

        // The .dat files have no CSV extension, so the second decrypt op adds 'type':'csv'.
        build("{'name':'One','source':{'id':'file','location':'data','path':'enc/left.csv'},'view':{'id':'table'},"
                + "'ops':[{'id':'decrypt','cipher':'aes-256-cbc','passwordId':'text'}]},"
                + "{'name':'All','source':{'id':'file','location':'data','path':'enc/*.dat','wildcards':'all'},'view':{'id':'table'},"
                + "'ops':[{'id':'decrypt','cipher':'aes-128-ctr','passwordId':'login','type':'csv'}]}");

        // The decrypted Left data is parsed as ordinary CSV.
        assertEquals(lines("\"Id\",\"Name\",\"Amount\"", "1,\"Ann\",10", "2,\"Bob\",20", "3,\"Cy\",30", "5,\"Ed\",50"), read("One.csv"));
        // The header appears once, with both decrypted files' rows in time order.
        assertEquals(lines("\"Id\",\"Name\"", "1,\"Ann\"", "2,\"Bob\""), read("All.csv"));
    }
}
