/*
 * Turns a DOCX archive into a flat, ordered list of blocks. parse reads the zip stream once,
 * keeping word/document.xml, its relationships part and media bytes within size caps.
 * parseRelationships then maps relationship ids to zip paths. After that, parseDocumentXml walks
 * the body with a pull parser and emits headings, paragraphs, list items, top-level tables and
 * images. The relationship map and the media map are the only state shared between the two XML
 * passes, so relationships must be parsed first. Parsers come from a ParserFactory, and the File
 * overload uses Android's Xml parser.
 */
package cn.fenritec.jianqiao;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public final class DocxParser {
    public static final int TYPE_HEADING = 1;
    public static final int TYPE_PARAGRAPH = 2;
    public static final int TYPE_LIST_ITEM = 3;
    public static final int TYPE_TABLE = 4;
    public static final int TYPE_IMAGE = 5;

    /**
     * Caps in bytes: 12 MiB for each XML part, 8 MiB per media file and 20 MiB for all media
     * together. readEntryLimited cuts entries off at these sizes.
     */
    private static final int MAX_XML_BYTES = 12 * 1024 * 1024;
    private static final int MAX_SINGLE_IMAGE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_MEDIA_TOTAL_BYTES = 20 * 1024 * 1024;

    /**
     * Blocks are in document order. Each image block follows the block of the paragraph that
     * referenced it.
     */
    public static final class DocxDocument {
        public final List<Block> blocks = new ArrayList<>();
    }

    /**
     * Which fields matter depends on type. text and bold serve headings, paragraphs and list
     * items; headingLevel and listLevel serve their own kinds; tableRows serves TYPE_TABLE;
     * mediaPath with imageBytes serves TYPE_IMAGE. imageBytes is the very array held in the media
     * map, so two images pointing at one file share it.
     */
    public static final class Block {
        public final int type;
        public String text = "";
        public int headingLevel = 0;
        public int listLevel = 0;
        public boolean bold = false;
        public final List<List<String>> tableRows = new ArrayList<>();
        public String mediaPath = "";
        public byte[] imageBytes;

        public Block(int type) {
            this.type = type;
        }
    }

    /**
     * A fresh parser is requested for each XML part, so one factory serves both the relationships
     * part and the document body.
     */
    public interface ParserFactory {
        XmlPullParser newParser() throws Exception;
    }

    private DocxParser() {
    }

    public static DocxDocument parse(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            return parse(input, Xml::newPullParser);
        }
    }

    /**
     * Zip entry order does not matter, because every part is collected before any XML is parsed.
     * Throws IOException when word/document.xml is missing or empty. A missing relationships part
     * only means no image finds its bytes.
     */
    public static DocxDocument parse(InputStream stream, ParserFactory parserFactory) throws Exception {
        byte[] documentXml = null;
        byte[] relationshipsXml = null;
        Map<String, byte[]> mediaBytes = new HashMap<>();
        int mediaTotal = 0;

        try (ZipInputStream zip = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zip.closeEntry();
                    continue;
                }
                // Names are compared case-insensitively after backslashes and leading slashes are
                // removed. A repeated entry overwrites the bytes kept from an earlier one.
                String name = normalizeZipPath(entry.getName());
                if ("word/document.xml".equalsIgnoreCase(name)) {
                    documentXml = readEntryLimited(zip, MAX_XML_BYTES);
                } else if ("word/_rels/document.xml.rels".equalsIgnoreCase(name)) {
                    relationshipsXml = readEntryLimited(zip, MAX_XML_BYTES);
                } else if (name.toLowerCase(Locale.ROOT).startsWith("word/media/")
                        && mediaTotal < MAX_MEDIA_TOTAL_BYTES) {
                    // Media entries are skipped once mediaTotal reaches 20 MiB. Otherwise each
                    // read is capped at the smaller of 8 MiB and the remaining budget, so a file
                    // near the end of the budget can be cut short.
                    byte[] data = readEntryLimited(zip, Math.min(
                            MAX_SINGLE_IMAGE_BYTES,
                            MAX_MEDIA_TOTAL_BYTES - mediaTotal
                    ));
                    if (data != null && data.length > 0) {
                        // Lowercased keys match the lookup in parseDocumentXml, which lowercases
                        // the resolved path too, so case differences between the relationships
                        // part and the zip do not lose images.
                        mediaBytes.put(name.toLowerCase(Locale.ROOT), data);
                        mediaTotal += data.length;
                    }
                }
                zip.closeEntry();
            }
        }
        if (documentXml == null || documentXml.length == 0) {
            throw new IOException("word/document.xml not found in DOCX archive");
        }

        Map<String, String> relationships = new HashMap<>();
        if (relationshipsXml != null && relationshipsXml.length > 0) {
            parseRelationships(relationshipsXml, parserFactory, relationships);
        }
        DocxDocument document = new DocxDocument();
        parseDocumentXml(documentXml, parserFactory, relationships, mediaBytes, document);
        return document;
    }

    /**
     * Fills the map from every Relationship element with a non-empty Id and Target. Elements are
     * matched by local name, so namespace prefixes do not matter. A later duplicate Id replaces
     * the earlier entry.
     */
    private static void parseRelationships(
            byte[] relationshipsXml,
            ParserFactory parserFactory,
            Map<String, String> relationships
    ) throws Exception {
        XmlPullParser parser = parserFactory.newParser();
        parser.setInput(new ByteArrayInputStream(relationshipsXml), "UTF-8");
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG
                    && "Relationship".equals(localName(parser.getName()))) {
                String id = attrByLocalName(parser, "Id");
                String target = attrByLocalName(parser, "Target");
                if (!id.isEmpty() && !target.isEmpty()) {
                    relationships.put(id, resolveWordTarget(target));
                }
            }
            event = parser.next();
        }
    }

    /**
     * One pass, driven by flags. Outside tables, a p element gathers text, style, numbering and
     * bold data; on its end tag one block is emitted, followed by the images it referenced. Inside
     * the first table level, tr and tc build rows of trimmed cell strings. The table block is
     * added when the outer tbl closes with at least one row.
     */
    private static void parseDocumentXml(
            byte[] documentXml,
            ParserFactory parserFactory,
            Map<String, String> relationships,
            Map<String, byte[]> mediaBytes,
            DocxDocument document
    ) throws Exception {
        XmlPullParser parser = parserFactory.newParser();
        parser.setInput(new ByteArrayInputStream(documentXml), "UTF-8");

        StringBuilder paragraph = new StringBuilder();
        List<String> pendingImageIds = new ArrayList<>();
        int headingLevel = 0;
        int listLevel = 0;
        // All paragraph flags are reset at each top-level p start, so nothing carries from one
        // paragraph to the next.
        boolean inParagraph = false;
        // Paragraphs open inside the current one, as in a text box; their text joins it as lines.
        int nestedParagraphs = 0;
        boolean inParagraphProperties = false;
        boolean inRunProperties = false;
        boolean inNumberingProperties = false;
        boolean inText = false;
        boolean listParagraph = false;
        boolean runBold = false;
        // Whether any non-blank text came from bold runs or from plain runs; together these decide
        // Block.bold.
        boolean sawBoldRun = false;
        boolean sawNonBoldText = false;

        Block activeTable = null;
        List<String> activeRow = null;
        StringBuilder activeCell = null;
        // Depth of nested tbl elements. Only depth 1 starts rows and cells, so text in a nested
        // table goes into the outer cell that is still open.
        int tableDepth = 0;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = localName(parser.getName());
                if ("tbl".equals(name)) {
                    tableDepth++;
                    if (tableDepth == 1) {
                        activeTable = new Block(TYPE_TABLE);
                    }
                } else if ("tr".equals(name) && tableDepth == 1 && activeTable != null) {
                    activeRow = new ArrayList<>();
                } else if ("tc".equals(name) && tableDepth == 1 && activeRow != null) {
                    activeCell = new StringBuilder();
                } else if ("p".equals(name)) {
                    if (tableDepth == 0 && inParagraph) {
                        nestedParagraphs++;
                        if (paragraph.length() > 0 && paragraph.charAt(paragraph.length() - 1) != '\n') {
                            paragraph.append('\n');
                        }
                    } else if (tableDepth == 0) {
                        inParagraph = true;
                        inParagraphProperties = false;
                        inRunProperties = false;
                        inNumberingProperties = false;
                        inText = false;
                        listParagraph = false;
                        headingLevel = 0;
                        listLevel = 0;
                        runBold = false;
                        sawBoldRun = false;
                        sawNonBoldText = false;
                        paragraph.setLength(0);
                        pendingImageIds.clear();
                    } else if (activeCell != null && activeCell.length() > 0) {
                        // A paragraph inside a cell only adds a line break, and only when the cell
                        // already has text, so leading empty paragraphs add nothing.
                        activeCell.append('\n');
                    }
                } else if ("pPr".equals(name) && inParagraph && nestedParagraphs == 0) {
                    inParagraphProperties = true;
                } else if ("pStyle".equals(name) && inParagraphProperties) {
                    // val holds the style id; detectHeadingLevel decides which ids count as
                    // headings.
                    headingLevel = detectHeadingLevel(attrByLocalName(parser, "val"));
                } else if ("numPr".equals(name) && inParagraphProperties) {
                    inNumberingProperties = true;
                    listParagraph = true;
                } else if ("ilvl".equals(name) && inNumberingProperties) {
                    String level = attrByLocalName(parser, "val");
                    try {
                        // Negative levels clamp to 0. A non-numeric value keeps the level already
                        // set for this paragraph, which starts at 0.
                        listLevel = Math.max(0, Integer.parseInt(level));
                    } catch (Exception ignored) {
                    }
                } else if ("r".equals(name) && inParagraph) {
                    // Bold is tracked per run: each r start clears it, and a b element in that
                    // run's rPr sets it again.
                    runBold = false;
                } else if ("rPr".equals(name) && inParagraph) {
                    inRunProperties = true;
                } else if ("b".equals(name) && inRunProperties) {
                    String value = attrByLocalName(parser, "val");
                    // A b element without val reads as "" and so means bold; only "0" or "false"
                    // turn it off.
                    if (!"0".equals(value) && !"false".equalsIgnoreCase(value)) {
                        runBold = true;
                    }
                } else if ("t".equals(name)) {
                    inText = true;
                } else if ("br".equals(name) || "cr".equals(name)) {
                    // Breaks become newlines and tabs become spaces, two in a cell and four in a
                    // paragraph.
                    if (tableDepth > 0 && activeCell != null) {
                        activeCell.append('\n');
                    } else if (inParagraph) {
                        paragraph.append('\n');
                    }
                } else if ("tab".equals(name)) {
                    if (tableDepth > 0 && activeCell != null) {
                        activeCell.append("  ");
                    } else if (inParagraph) {
                        paragraph.append("    ");
                    }
                } else if ("blip".equals(name)) {
                    // DrawingML images carry the embed id and fall back to link. Images inside
                    // tables are not collected.
                    String relId = attrByLocalName(parser, "embed");
                    if (relId.isEmpty()) {
                        relId = attrByLocalName(parser, "link");
                    }
                    if (!relId.isEmpty() && tableDepth == 0) {
                        pendingImageIds.add(relId);
                    }
                } else if ("imagedata".equals(name)) {
                    // VML imagedata gives its relationship id in an attribute whose local name is
                    // id.
                    String relId = attrByLocalName(parser, "id");
                    if (!relId.isEmpty() && tableDepth == 0) {
                        pendingImageIds.add(relId);
                    }
                }
            } else if (event == XmlPullParser.TEXT) {
                if (inText) {
                    String text = parser.getText();
                    if (text != null) {
                        if (tableDepth > 0 && activeCell != null) {
                            activeCell.append(text);
                        } else if (inParagraph) {
                            paragraph.append(text);
                            // Whitespace-only text is appended but leaves the bold flags alone, so
                            // a bold word followed by a plain space still yields a bold paragraph.
                            if (!text.trim().isEmpty()) {
                                if (runBold) {
                                    sawBoldRun = true;
                                } else {
                                    sawNonBoldText = true;
                                }
                            }
                        }
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = localName(parser.getName());
                if ("t".equals(name)) {
                    inText = false;
                } else if ("rPr".equals(name)) {
                    inRunProperties = false;
                } else if ("numPr".equals(name)) {
                    inNumberingProperties = false;
                } else if ("pPr".equals(name)) {
                    inParagraphProperties = false;
                } else if ("p".equals(name) && tableDepth == 0 && nestedParagraphs > 0) {
                    nestedParagraphs--;
                    paragraph.append('\n');
                } else if ("p".equals(name) && tableDepth == 0 && inParagraph) {
                    // The text is trimmed. An empty paragraph produces no text block, but its
                    // images are still emitted below.
                    String text = paragraph.toString().trim();
                    if (!text.isEmpty()) {
                        Block block;
                        // A heading style wins over list numbering, and headings are always marked
                        // bold.
                        if (headingLevel > 0) {
                            block = new Block(TYPE_HEADING);
                            block.headingLevel = headingLevel;
                            block.bold = true;
                        } else if (listParagraph) {
                            block = new Block(TYPE_LIST_ITEM);
                            block.listLevel = listLevel;
                            // Bold only when some non-blank text was bold and none was plain: a
                            // bold word followed by a plain word gives false.
                            block.bold = sawBoldRun && !sawNonBoldText;
                        } else {
                            block = new Block(TYPE_PARAGRAPH);
                            block.bold = sawBoldRun && !sawNonBoldText;
                        }
                        block.text = text;
                        document.blocks.add(block);
                    }
                    // Images follow the text block in the order they were referenced. Ids with no
                    // relationship, or whose path has no stored bytes, are skipped.
                    for (String relId : pendingImageIds) {
                        String mediaPath = relationships.get(relId);
                        if (mediaPath == null) continue;
                        byte[] data = mediaBytes.get(mediaPath.toLowerCase(Locale.ROOT));
                        if (data != null && data.length > 0) {
                            Block imageBlock = new Block(TYPE_IMAGE);
                            imageBlock.mediaPath = mediaPath;
                            imageBlock.imageBytes = data;
                            document.blocks.add(imageBlock);
                        }
                    }
                    pendingImageIds.clear();
                    inParagraph = false;
                } else if ("tc".equals(name) && tableDepth == 1 && activeRow != null && activeCell != null) {
                    activeRow.add(activeCell.toString().trim());
                    activeCell = null;
                } else if ("tr".equals(name) && tableDepth == 1 && activeTable != null && activeRow != null) {
                    if (!activeRow.isEmpty()) {
                        activeTable.tableRows.add(activeRow);
                    }
                    activeRow = null;
                } else if ("tbl".equals(name)) {
                    // An outer table with no rows is dropped. Cell, row and table state are
                    // cleared only when the outermost tbl closes.
                    if (tableDepth == 1 && activeTable != null && !activeTable.tableRows.isEmpty()) {
                        document.blocks.add(activeTable);
                    }
                    if (tableDepth > 0) tableDepth--;
                    if (tableDepth == 0) {
                        activeCell = null;
                        activeRow = null;
                        activeTable = null;
                    }
                }
            }
            event = parser.next();
        }
    }

    /**
     * Maps a style id to a level from 1 to 6, or to 0 for not a heading. "Title" gives 1,
     * "Subtitle" gives 2, "Heading2" or "heading 2" gives 2, and a bare digit from 1 to 6 gives
     * that digit. After "heading" or 标题, a missing or out-of-range number gives 1, so "Heading"
     * and "heading9" both become level 1.
     */
    private static int detectHeadingLevel(String rawStyle) {
        if (rawStyle == null) return 0;
        String style = rawStyle.trim().toLowerCase(Locale.ROOT);
        if (style.isEmpty()) return 0;
        if ("title".equals(style)) return 1;
        if ("subtitle".equals(style)) return 2;
        if (style.startsWith("heading")) {
            return parseLevelNumber(style.substring("heading".length()).trim(), 1);
        }
        if (style.startsWith("标题")) {
            return parseLevelNumber(style.substring("标题".length()).trim(), 1);
        }
        if (style.length() == 1 && style.charAt(0) >= '1' && style.charAt(0) <= '6') {
            return style.charAt(0) - '0';
        }
        return 0;
    }

    /**
     * Returns fallback when value is not an integer from 1 to 6.
     */
    private static int parseLevelNumber(String value, int fallback) {
        try {
            int level = Integer.parseInt(value);
            if (level >= 1 && level <= 6) return level;
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Drops a namespace prefix, so "w:tbl" becomes "tbl" and elements match whatever their
     * namespace. null gives "".
     */
    private static String localName(String name) {
        if (name == null) return "";
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Returns the trimmed value of the first attribute whose local name matches, or "" when none
     * does or the value is null.
     */
    private static String attrByLocalName(XmlPullParser parser, String localName) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if (localName.equals(localName(parser.getAttributeName(i)))) {
                String value = parser.getAttributeValue(i);
                return value == null ? "" : value.trim();
            }
        }
        return "";
    }

    /**
     * Turns backslashes into slashes and drops leading slashes. "." and ".." segments are left as
     * they are.
     */
    private static String normalizeZipPath(String path) {
        if (path == null) return "";
        String normalized = path.replace('\\', '/');
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        return normalized;
    }

    /**
     * Targets in the relationships part are relative to word/: "media/image1.png" becomes
     * "word/media/image1.png", and "../media/x.png" becomes "media/x.png", with only one leading
     * "../" removed. Any other target, such as an external URL, gets word/ prepended and then
     * finds no media bytes.
     */
    private static String resolveWordTarget(String target) {
        String normalized = normalizeZipPath(target);
        if (normalized.startsWith("../")) {
            return normalizeZipPath(normalized.substring(3));
        }
        if (normalized.startsWith("word/")) return normalized;
        return "word/" + normalized;
    }

    // Reads at most limit bytes; anything beyond is silently dropped.
    private static byte[] readEntryLimited(InputStream in, int limit) throws IOException {
        // Reads the current zip entry to its end in 8 KiB chunks. With limit 10 and two reads of 8
        // bytes, the first read is kept whole and the second adds only 2, giving 10 bytes. An
        // empty entry gives an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            if (total + read > limit) {
                out.write(buffer, 0, Math.max(0, limit - total));
                break;
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return out.toByteArray();
    }
}
