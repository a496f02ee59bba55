package com.melnodor.liveview.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.Fields;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;

/**
 * Reads .lvconf text as LVConfUnmarshalUtil does: one JAXB context for LiveviewConfiguration,
 * validated against LiveViewConfig.xsd from beside the config classes.
 */
class LiveViewConfigSchemaTest {

    private static final JAXBContext CONTEXT = newContext();

    private static JAXBContext newContext() {
        try {
            return JAXBContext.newInstance(LiveviewConfiguration.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static LiveviewConfiguration read(String xml) throws Exception {
        Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
                LiveviewConfiguration.class.getResource("/com/melnodor/liveview/config/LiveViewConfig.xsd")));
        return (LiveviewConfiguration) unmarshaller.unmarshal(new StringReader(xml));
    }

    @Test
    void validTableFileGivesItsTable() throws Exception {
        TableType t = read("<liveview-configuration><data-table id='Orders'>"
                + "<fields><field name='id' type='long'/><field name='sym' type='string' ignore-case='true'/></fields>"
                + "<primary-key><field ref='id' autoincr='true'/></primary-key>"
                + "<data-sources><data-source><aggregation table-ref='Raw'><query>"
                + "<projection>sym</projection><predicate>id &gt; 1</predicate></query></aggregation></data-source></data-sources>"
                + "<field-rules><rule><case test='id &gt; 2'><insert field='sym'>'x'</insert></case></rule></field-rules>"
                + "</data-table></liveview-configuration>").getDataTable();
        assertEquals("Orders", t.getId());
        assertEquals(DataTypeType.LONG, t.getFields().getField().get(0).getType());
        assertTrue(t.getFields().getField().get(1).isIgnoreCase());
        IndexType pk = (IndexType) t.getPrimaryKeyOrCustomIdGeneration().get(0);
        assertEquals(Boolean.TRUE, pk.getField().get(0).isAutoincr());
        DataSources.DataSource ds = ((DataSources) t.getPreprocessorChainOrDataSources().get(0)).getDataSource().get(0);
        assertTrue(ds.isEnabled());
        assertEquals("Raw", ds.getAggregation().getTableRef());
        // the rule code tells inserts from updates by the element's plain name
        assertEquals("insert", t.getFieldRules().getRule().get(0).getCase().get(0).getInsertOrUpdate().get(0)
                .getName().toString());
    }

    @Test
    void invalidFileIsRefusedWithItsPosition() {
        UnmarshalException e = assertThrows(UnmarshalException.class, () -> read(
                "<liveview-configuration>\n<data-table><fields><field name='a' type='string'/></fields></data-table>"
                        + "</liveview-configuration>"));
        SAXParseException cause = assertInstanceOf(SAXParseException.class, e.getLinkedException());
        assertEquals(2, cause.getLineNumber());
    }

    @Test
    void tableWrittenAsTheServerBuildsOneReadsBackValid() throws Exception {
        // the shape LiveViewServerResource.createTable saves with LVConfUnmarshalUtil.saveToFile
        LiveviewConfiguration.DataTable table = new LiveviewConfiguration.DataTable();
        table.setId("T");
        table.setDescription("made at run time");
        table.setFields(new Fields());
        FieldType field = new FieldType();
        field.setName("k");
        field.setType(DataTypeType.STRING);
        table.getFields().getField().add(field);
        IndexType pk = new IndexType();
        IndexType.Field ref = new IndexType.Field();
        ref.setRef("k");
        pk.getField().add(ref);
        table.getPrimaryKeyOrCustomIdGeneration().add(pk);
        table.setSnapshotConcurrency(BigInteger.ONE);
        table.getTableDeleteRule().add("true");
        LiveviewConfiguration conf = new LiveviewConfiguration();
        conf.setDataTable(table);
        StringWriter out = new StringWriter();
        CONTEXT.createMarshaller().marshal(conf, out);

        TableType back = read(out.toString()).getDataTable();
        assertEquals("k", back.getFields().getField().get(0).getName());
        assertEquals(BigInteger.ONE, back.getSnapshotConcurrency());
        assertEquals("true", back.getTableDeleteRule().get(0));
    }
}
