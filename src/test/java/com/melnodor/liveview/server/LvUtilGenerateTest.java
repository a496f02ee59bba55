/*
 * Runs the lv-util command line and the classes behind it against a fresh copy of the example
 * project. It checks help and version output, the table listing, each kind of generated interface
 * file, generation for all tables, the static aggregation upgrade and the error messages. Each
 * test gets its project from LvUtil.exampleProject(tmp), so files written by one test do not reach
 * another. The two private helpers read from the project's src/main/eventflow/lvinterfaces
 * directory, which is where the generator writes.
 */
package com.melnodor.liveview.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.InterfaceGenerator;
import com.melnodor.liveview.config.LVConfUnmarshalUtil;
import com.melnodor.liveview.config.LVConfUnmarshalUtil.IncludeValidation;
import com.melnodor.liveview.config.util.StaticAggUpgrader;
import com.melnodor.sb.util.Version;

/** lv-util generate and upgrade, on the example project. */
class LvUtilGenerateTest {
    /**
     * JUnit fills this with a new directory for each test method, because it is an instance field
     * and the class keeps the default per-method lifecycle.
     */
    @TempDir
    Path tmp;

    /**
     * Reads a generated interface file as text; sbint is a path relative to the lvinterfaces
     * directory, so a file in a subdirectory such as t/ToCategories.sbint can be read too.
     */
    private String read(File home, String sbint) throws Exception {
        return Files.readString(new File(home, "src/main/eventflow/lvinterfaces/" + sbint).toPath());
    }

    /**
     * Names of the entries directly in the lvinterfaces directory, sorted. A subdirectory appears
     * under its own name (t), not as the files inside it. File.list returns null when the
     * directory does not exist, and List.of then throws, so this is only called after something
     * has been generated.
     */
    private Set<String> interfaces(File home) {
        return new TreeSet<>(List.of(new File(home, "src/main/eventflow/lvinterfaces").list()));
    }

    @Test
    void helpNoArgumentsAndVersion() throws Exception {
        // LvUtil.run returns the exit code and the captured output together; --help exits 0, while
        // a call with no arguments at all exits 1.
        LvUtil help = LvUtil.run("--help");
        assertEquals(0, help.exit);
        assertTrue(help.out.contains("usage: lv-util upgrade project-home"), help.out);
        assertEquals(1, LvUtil.run().exit);
        LvUtil version = LvUtil.run("--version");
        assertEquals(0, version.exit);
        // The version line must end with the client version string, then ", part of ", then the
        // engine's info line.
        assertTrue(version.out.trim().endsWith(" " + Util.getVersionString() + ", part of " + Version.INFO_LINE), version.out);
    }

    @Test
    void listNamesTheProjectsTablesAndTheCommandsForThem() throws Exception {
        String home = LvUtil.exampleProject(tmp).getPath();
        // --list prints the project's tables and one ready-to-run command per interface type. The
        // order of the table names differs by type: Items,Categories for transform and
        // Categories,Items for publisher. System tables such as LVTables must not appear in any
        // command.
        LvUtil list = LvUtil.run("generate", home, "--list");
        assertTrue(list.out.contains("Tables: Categories, Items\n"), list.out);
        assertTrue(list.out.contains("lv-util generate " + home + " --type transform --tables Items,Categories"), list.out);
        assertTrue(list.out.trim().endsWith("lv-util generate " + home + " --type publisher --tables Categories,Items"), list.out);
        assertFalse(list.out.contains("--tables LVTables"), list.out);
    }

    @Test
    void eachTypeWritesItsInterface() throws Exception {
        File home = LvUtil.exampleProject(tmp);
        // Each create method takes the project home and the table name or names, with the trailing
        // null and false passed the same way in every call. The transform call also takes a target
        // table and a relative output path, which puts its file in the t subdirectory.
        InterfaceGenerator g = new InterfaceGenerator(false);
        g.createDataSourceInterfaceFile(home, "Items", null, false);
        g.createPreprocessorInterfaceFile(home, "Items", null, false);
        g.createCustomerIDGenerationInterfaceFile(home, "Items", null, false);
        g.createPublisherInterfaceFile(home, new String[] {"Items", "Categories"}, null, false);
        g.createLVTableSchemaInterfaceFile(home, "Categories", null, false);
        g.createTransformInterfaceFile(home, "Items", "Categories", "t/ToCategories.sbint", false);

        // The set holds one file per call plus the t directory. File names combine the table names
        // with the kind of interface, and the publisher's name joins both of its table names.
        assertEquals(Set.of("CategoriesSchemas.sbint", "ItemsCategoriesPublisher.sbint", "ItemsDataSource.sbint",
                "ItemsIDGeneration.sbint", "ItemsPreprocessor.sbint", "t"), interfaces(home));
        assertTrue(read(home, "ItemsDataSource.sbint").contains("<output-stream name=\"DataOut\" schema=\"ItemsDataInSchema\"/>"));
        assertTrue(read(home, "ItemsPreprocessor.sbint").contains("<stream name=\"DataIn\" schema=\"ItemsDataInSchema\"/>"));
        assertTrue(read(home, "ItemsIDGeneration.sbint").contains("<field name=\"sku\" type=\"string\"/>"));
        String publisher = read(home, "ItemsCategoriesPublisher.sbint");
        assertTrue(publisher.contains("<output-stream name=\"PublishToItemsOut\" schema=\"ItemsDataInSchema\"/>"));
        assertTrue(publisher.contains("<field name=\"LowestPublishedSN\" type=\"long\"/>"), publisher);
        // The expected text includes the newline and the indentation before the field, so a change
        // in the generator's formatting fails this check.
        assertTrue(read(home, "CategoriesSchemas.sbint").contains("<schema name=\"CategoriesTableSchema\">\n"
                + "            <field name=\"name\" type=\"string\"/>"));
        assertTrue(read(home, "t/ToCategories.sbint").contains("<parent-schema name=\"ItemsDataOutSchema\"/>"));
    }

    @Test
    void allWritesTheSchemasOfEveryTable() throws Exception {
        File home = LvUtil.exampleProject(tmp);
        // generateAll writes only schema files, one per table, and covers the system tables as
        // well as Items and Categories.
        new InterfaceGenerator(false).generateAll(home, null, false);
        assertEquals(Set.of("CategoriesSchemas.sbint", "ItemsSchemas.sbint", "LVAlertRulesStatusSchemas.sbint",
                "LVAlertsSchemas.sbint", "LVSessionPublishersSchemas.sbint", "LVSessionQueriesSchemas.sbint",
                "LVSessionsSchemas.sbint", "LVTableColumnsSchemas.sbint", "LVTablesSchemas.sbint",
                "LiveViewStatisticsSchemas.sbint"), interfaces(home));
        assertTrue(read(home, "LVAlertsSchemas.sbint").contains("name=\"AlertRuleGUID\" type=\"string\""));
    }

    @Test
    void upgradeRewritesOldStaticAggregationKeepingACopy() throws Exception {
        File liveview = new File(LvUtil.exampleProject(tmp), "src/main/liveview");
        File totals = new File(liveview, "Totals.lvconf");
        // The aggregation uses the field-map form with a SumIf expression, which the upgrader is
        // expected to turn into a query projection.
        Files.writeString(totals.toPath(), "<liveview-configuration><data-table id='Totals'><fields>"
                + "<field name='category' type='string'/><field name='stock' type='long'/></fields>"
                + "<primary-key><field ref='category'/></primary-key><data-sources><data-source>"
                + "<aggregation table-ref='Items' conflate-data='true'><field-map><field ref='category'>category</field>"
                + "<field ref='stock'>SumIf(price &gt; 1.0 ? quantity; 0)</field></field-map></aggregation>"
                + "</data-source></data-sources></data-table></liveview-configuration>");
        // The liveview directory is given both as the source the upgrader reads and as the target
        // it writes to.
        new StaticAggUpgrader(liveview).upgradeTo(liveview.getAbsolutePath());

        // Each rewritten file keeps a .bak copy of its earlier text; Items.lvconf gets one as
        // well, although only Totals.lvconf was written by this test.
        assertTrue(Files.readString(new File(liveview, "Totals.lvconf.bak").toPath()).contains("field-map"));
        assertTrue(new File(liveview, "Items.lvconf.bak").exists());
        // Worked example: the field stock, mapped to SumIf(price > 1.0 ? quantity; 0), becomes the
        // projection "sum(if price > 1.0 then quantity else 0) as stock". The test reads it back
        // by unmarshalling the rewritten file with validation on.
        assertEquals(List.of("sum(if price > 1.0 then quantity else 0) as stock"), LVConfUnmarshalUtil.getDataSources(
                LVConfUnmarshalUtil.unmarshal(LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.Validate), totals)
                        .getDataTable()).getDataSource().get(0).getAggregation().getQuery().getProjection());
    }

    @Test
    void errorsTheCodeChecks() throws Exception {
        File home = LvUtil.exampleProject(tmp);
        // An unknown action exits 1 and names the action at the start of the output.
        LvUtil unknown = LvUtil.run("frobnicate", home.getPath());
        assertEquals(1, unknown.exit);
        assertTrue(unknown.out.startsWith("Unknown action frobnicate"), unknown.out);

        // Table names are checked against the project, and the message quotes the unknown name.
        LvUtil noTable = LvUtil.run("generate", home.getPath(), "--type", "datasource", "--tables", "Items,Nope");
        assertTrue(noTable.out.startsWith("lv-util: Invalid LiveView table: 'Nope'"), noTable.out);

        // The directory may not exist yet, hence mkdirs. A file written before the command runs
        // makes the command exit 1 without --force and leaves that file's text unchanged.
        File existing = new File(home, "src/main/eventflow/lvinterfaces/ItemsDataSource.sbint");
        existing.getParentFile().mkdirs();
        Files.writeString(existing.toPath(), "mine");
        LvUtil exists = LvUtil.run("generate", home.getPath(), "--type", "datasource", "--tables", "Items");
        assertEquals(1, exists.exit);
        assertTrue(exists.out.contains("ItemsDataSource.sbint' exists. Use the --force option"), exists.out);
        assertEquals("mine", Files.readString(existing.toPath()));

        // lvconf files are validated when the project is compiled
        File items = new File(home, "src/main/liveview/Items.lvconf");
        // Adds a row-delete rule that refers to a field the table lacks, so compiling the
        // expression fails. The expected message carries both the position inside the expression
        // and the position in the file.
        Files.writeString(items.toPath(), Files.readString(items.toPath())
                .replace("</primary-key>", "</primary-key>\n        <row-delete-rule>quantity &lt; nosuch</row-delete-rule>"));
        // define-service validates the lvconf files of the given directory; its error names the
        // object, the expression error and the XPath of the element at fault.
        LvUtil invalid = LvUtil.run("define-service", items.getParent(), "--service-name", "lv", "-F", tmp.resolve("lv").toString());
        assertEquals(1, invalid.exit);
        assertTrue(invalid.out.contains("In object Items, Expression compilation error: 'com.melnodor.sb.expr.ExprException: "
                + "Unknown field or variable \"nosuch\" (line 1, column 12)'. (Line: 13, Col: 26, "
                + "Xpath: liveview-configuration/data-table/row-delete-rule )"), invalid.out);
    }
}
