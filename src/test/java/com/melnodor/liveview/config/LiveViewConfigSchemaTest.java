package com.melnodor.liveview.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;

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
