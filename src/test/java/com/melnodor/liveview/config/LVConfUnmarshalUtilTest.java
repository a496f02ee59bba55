/*
 * Parses lvconf XML text with the validating JAXB unmarshaller from LVConfUnmarshalUtil, skipping
 * preprocessing, and reads a table back through that class's getters. The second test first
 * expands an xinclude processing instruction with XMLParserUtil, then unmarshals the expanded
 * text. Inclusion must come before parsing, since validation would otherwise see a table without
 * fields.
 */
package com.melnodor.liveview.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.Unmarshaller;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

import com.melnodor.liveview.config.LVConfUnmarshalUtil.DoPreprocessing;
import com.melnodor.liveview.config.LVConfUnmarshalUtil.IncludeValidation;
import com.melnodor.liveview.config.model.lvconf.TableType;

class LVConfUnmarshalUtilTest {

    @Test
    void validFileGivesItsTableAndAnInvalidOneItsParseError() throws Exception {
        // One validating unmarshaller is reused for both the valid and the invalid document.
        Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.Validate);
        TableType t = LVConfUnmarshalUtil.unmarshal(unmarshaller, null, new StringReader(
                "<liveview-configuration><data-table id='Orders'>"
                        + "<fields><field name='id' type='long'/><field name='sym' type='string'/></fields>"
                        + "<primary-key><field ref='id'/></primary-key>"
                        + "<data-sources><data-source><aggregation table-ref='Raw'><query><projection>sym</projection>"
                        + "<predicate>id &gt; 1</predicate><predicate>sym = 'a'</predicate></query></aggregation>"
                        + "</data-source></data-sources></data-table></liveview-configuration>"),
                DoPreprocessing.SkipPreprocess).getDataTable();
        // The table's id attribute comes back as getId, and the ref of the first primary-key field
        // comes back below.
        assertEquals("Orders", t.getId());
        assertEquals("id", LVConfUnmarshalUtil.getPrimryKey(t).getField().get(0).getRef());
        // Several predicate elements are joined with AND in document order, so "id > 1" and "sym =
        // 'a'" give "id > 1 AND sym = 'a'". The &gt; in the text reaches the predicate as ">".
        assertEquals("id > 1 AND sym = 'a'", LVConfUnmarshalUtil.getPredicate(
                LVConfUnmarshalUtil.getDataSources(t).getDataSource().get(0).getAggregation().getQuery()));

        // the parse error JAXB wraps reaches the caller as it is
        assertThrows(SAXParseException.class, () -> LVConfUnmarshalUtil.unmarshal(unmarshaller, null,
                new StringReader("<liveview-configuration><data-table/></liveview-configuration>"),
                DoPreprocessing.SkipPreprocess));
    }

    @Test
    void xincludeInstructionIsReplacedByTheIncludedNodes(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("fields.xml"), "<fields><field name='id' type='long'/></fields>");
        // The include is resolved against the URI of main.lvconf in the temp directory, so
        // fields.xml is found beside it even though main.lvconf itself is never written.
        String expanded = XMLParserUtil.xinclude(dir.resolve("main.lvconf").toUri().toString(), new StringReader(
                "<liveview-configuration><data-table id='T'><?xinclude fields.xml?>"
                        + "<primary-key><field ref='id'/></primary-key></data-table></liveview-configuration>"));
        // xinclude returns text, so it is read again through a new reader. The included fields
        // element stands where the instruction was, before primary-key, which lets the validating
        // parse accept it.
        TableType t = LVConfUnmarshalUtil.unmarshal(LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.Validate), null,
                new StringReader(expanded), DoPreprocessing.SkipPreprocess).getDataTable();
        assertEquals("id", t.getFields().getField().get(0).getName());
    }
}
