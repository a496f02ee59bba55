/*
 * Compiles one copy of the example project, plus extra table definitions, once for the whole
 * class. The tests then run the module builder operators through the host against the compiled
 * lv-bin folder and inspect the files written under TableInstances. Tests reading lv-bin share it,
 * so one test's build can leave files another reads. Tests that edit table YAML, or need an empty
 * home, work in their own temporary folder. The compile sets liveview.project.out, and the class
 * restores it after all tests.
 */
package com.melnodor.liveview.engine;

import static com.melnodor.liveview.engine.HostedOperators.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.config.CompilationJob;
import com.melnodor.liveview.config.Compiler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.ho.yaml.Yaml;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The table module builders, run through the engine's host on what lv-util's compile writes for a
 * copy of the example project with more tables (src/test/resources/modulebuilder): Stock joins
 * Categories and takes Items through a transform, ItemTotals aggregates Items, Orders persists.
 */
class ModuleBuildersTest {
    private static final String BUILDER = "modulebuilder.QueryServerModuleBuilder";
    /**
     * Every build prints these two schema lines first: out0 carries the table name and out1 pairs
     * an Assignee with an Assignor stream name.
     */
    private static final String SCHEMAS = "schema out0 (Tablename string)\nschema out1 (Tablename string, Assignee string, Assignor string)\n";

    /**
     * A static TempDir is created once per class, so the compiled project outlives each test.
     */
    @TempDir
    static Path project;
    private static Path lvBin;
    private static String projectOut;

    @BeforeAll
    static void compile() throws Exception {
        for (String dir : List.of("examples/project/src/main/liveview", "src/test/resources/modulebuilder")) {
            try (Stream<Path> files = Files.list(Path.of(dir))) {
                // Both folders are copied flat into one; with no replace option a file name
                // present in both would make Files.copy throw.
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, project.resolve(f.getFileName()));
                }
            }
        }
        // the compiler writes, and the engine reads, the configuration under liveview.project.out
        projectOut = System.setProperty("liveview.project.out", project.toString());
        // The project path is made canonical; the persistent table test expects its data folder
        // under that same canonical path.
        new Compiler(new CompilationJob(project.toFile().getCanonicalFile()), null, false).compile();
        lvBin = project.resolve("lv-bin");
    }

    @AfterAll
    static void restore() {
        // A null previous value means the property was unset, so it is cleared; setProperty would
        // throw on a null value.
        if (projectOut == null) {
            System.clearProperty("liveview.project.out");
        } else {
            System.setProperty("liveview.project.out", projectOut);
        }
    }

    private static String build(Path cqsHome, String table) throws Exception {
        // One row naming the table is fed on port 0 with --run 0, and the printed lines are joined
        // back with a trailing newline so whole outputs compare as strings.
        return String.join("\n", run("schema 0 (Tablename string)\n0 {\"Tablename\":\"" + table + "\"}", BUILDER,
                "cqsHome=" + cqsHome, "--run", "0")) + "\n";
    }

    private static String module(String table, String file) throws Exception {
        return Files.readString(lvBin.resolve("TableInstances").resolve(table).resolve(file));
    }

    @Test
    void plainTableGetsEveryModuleWithItsKeywordsFilled() throws Exception {
        File folder = lvBin.resolve("TableInstances/Categories").toFile();
        // A stale file placed in the folder beforehand is absent from the exact set below, showing
        // the builder empties the folder before writing.
        folder.mkdirs();
        Files.writeString(folder.toPath().resolve("stale.ssql"), "");
        assertEquals(SCHEMAS + "out0 {\"Tablename\":\"Categories\"}\n", build(lvBin, "Categories"));
        // Exactly these 21 files, no more and no fewer, make up the plain table's folder.
        assertEquals(Set.of("CQInterfaces.sbint", "EngineFactory.sbapp", "CQEngine_write.sbapp", "TableUpdateRules.ssql",
                "LiveViewTable.sbapp", "ContUpdateProcessor.sbapp", "GenerateID.sbapp", "IdChainingModule.sbapp", "MakeDeleteQuery.ssql",
                "PopulateIndexField.sbapp", "SnapCacheContUpdate.sbapp", "QueryFilterExtensionModule.ssql", "QueryFilterModule_name.ssql",
                "QueryFilterModule_Tablescan.ssql", "ClientQueryCoreExtensionModule.ssql", "ClientQueryCoreModule_name.ssql",
                "ClientQueryCoreModule_Tablescan.ssql", "TablePersistenceModule.sbapp", "DataTransformation.ssql",
                "DataRedistributeProcessorManager.ssql", "TableStatistics.ssql"), Set.of(folder.list()));
        for (String file : folder.list()) {
            // No template marker may survive: the pattern catches the #%$ marker and any
            // %UPPER_CASE% keyword.
            assertFalse(Pattern.compile("#%\\$|%[A-Z_]+%").matcher(module("Categories", file)).find(), file);
        }
        assertTrue(module("Categories", "CQInterfaces.sbint").contains("<field description=\"\" name=\"description\" type=\"string\"/>"));
        // The delete query matches rows on the name field with the null-safe <=> comparison.
        assertTrue(module("Categories", "MakeDeleteQuery.ssql").contains("WHERE (MainTable_Placeholder.name <=> DataInDelete.name)\n"));
        assertTrue(module("Categories", "ClientQueryCoreExtensionModule.ssql")
                .contains("\"ClientQueryCoreModule_name.ssql\" as \"inst_name\",\"ClientQueryCoreModule_Tablescan.ssql\" as \"inst_Tablescan\""));
        // no persistence: the rows come back from a peer
        assertTrue(module("Categories", "TablePersistenceModule.sbapp").contains("<param name=\"TableName\" value=\"Categories\"/>"));
    }

    @Test
    void aggregationFeedsTheGroupsOfItsTableWhichAddUp() throws Exception {
        // Items may print more lines after out0, so only the prefix is checked.
        assertTrue(build(lvBin, "Items").startsWith(SCHEMAS + "out0 {\"Tablename\":\"Items\"}\n"));
        String processor = module("Items", "ItemTotals.sbapp");
        // The processor emits each added row's quantity and each removed old row's quantity
        // negated, so group sums follow row changes; rows with a null category are filtered out.
        assertTrue(processor.contains("SELECT string(DataIn.category) AS category, int(DataIn.quantity) AS quantity FROM DataIn"
                + " WHERE notnull(DataIn.category) INTO out__Added;\n"), processor);
        assertTrue(processor.contains("SELECT string(DataIn.Old.category) AS category, -int(DataIn.Old.quantity) AS quantity FROM DataIn"
                + " WHERE notnull(DataIn.Old.category) INTO out__Removed;\n"), processor);
        assertTrue(module("Items", "DataRedistributeProcessorManager.ssql").contains("APPLY MODULE \"ItemTotals.sbapp\" AS DataRedistributeProcessor0_"));

        // Building the aggregate table itself gives an update rule that sums old and incoming
        // quantity, falling back to whichever side is non-null.
        build(lvBin, "ItemTotals");
        assertTrue(module("ItemTotals", "LiveViewTable.sbapp")
                .contains("<set field=\"quantity\">coalesce(old.quantity+input.quantity, old.quantity, input.quantity)</set>"));
    }

    @Test
    void joinLooksUpItsReferenceTableAndTransformRunsInItsSource() throws Exception {
        String transformer = "Stock.EngineFactory.EngineImpl.DataTransformation.Transformer_0.";
        // The join and transform add two out1 lines: Categories' output into the transformer's
        // reference input, and the transformer's query output into Categories' query input.
        assertEquals(SCHEMAS + "out0 {\"Tablename\":\"Stock\"}\n"
                + "out1 {\"Tablename\":\"Stock\",\"Assignee\":\"" + transformer + "RefDataIn\",\"Assignor\":\"Categories.DataUnionRef1.ContQueryOut\"}\n"
                + "out1 {\"Tablename\":\"Stock\",\"Assignee\":\"Categories.QueryInRef1.QueryIn\",\"Assignor\":\"" + transformer + "QueryOut\"}\n",
                build(lvBin, "Stock"));
        String join = module("Stock", "StaticTableJoin.sbapp");
        // The lookup bounds Categories' Kname key by the input's category value.
        assertTrue(join.contains("<param name=\"key-field.0\" value=\"Kname\"/>\n            <param name=\"key-lowerbound-value.0\" value=\"category\"/>"));
        assertTrue(join.contains("<set field=\"FcategoryDescription\">description</set>"));
        assertTrue(module("Stock", "DataTransformation.ssql").contains("APPLY MODULE \"StaticTableJoin.sbapp\" AS Transformer_0"));

        build(lvBin, "Items");
        // A processor module the project supplies is copied unchanged into the table folder.
        assertEquals(Files.readString(project.resolve("ItemsToStock.sbapp")), module("Items", "ItemsToStock.sbapp"));
        // Items' redistribute module fills the joined categoryDescription field with string().
        assertTrue(module("Items", "DataRedistributeProcessorManager.ssql").contains(", string() AS categoryDescription FROM ToRemoteTable_0_"));
    }

    @Test
    void joinTakesItsReferenceTableFromItsPropertyAndEveryKeyFieldFromItsInput(@TempDir Path cqsHome) throws Exception {
        for (String table : List.of("Items", "Categories", "Stock", "ItemTotals", "LiveViewStatistics")) {
            // The YAML files are copied so edits stay out of the shared lv-bin.
            Files.copy(lvBin.resolve(table + ".yml"), cqsHome.resolve(table + ".yml"));
        }
        Path stock = cqsHome.resolve("Stock.yml");
        // The foreign key becomes the compound category+sku and every connection entry is removed
        // from Stock's configuration.
        Files.writeString(stock, Files.readString(stock).replace("foreignKey.category: name", "foreignKey.category+sku: name")
                .replaceAll("\n +- !java.util.LinkedHashMap\n +connection: [^\n]+", ""));
        // With no connection entries the build prints no out1 lines.
        assertEquals(SCHEMAS + "out0 {\"Tablename\":\"Stock\"}\n", build(cqsHome, "Stock"));
        String join = Files.readString(cqsHome.resolve("TableInstances/Stock/StaticTableJoin.sbapp"));
        // The reference table's query input is named instead in the join's connection parameter.
        assertTrue(join.contains("<param name=\"connection\" value=\"'Categories.QueryInRef1.QueryIn'\"/>"), join);
        // Both parts of the compound key are concatenated from the join's first input.
        assertTrue(join.contains("<set field=\"Kname\">input1.category+input1.sku</set>"), join);
    }

    @Test
    void persistentTableKeepsItsRowsInItsFolder() throws Exception {
        build(lvBin, "Orders");
        // Persisted rows go under data/Orders of the canonical project folder.
        String data = new File(project.toFile().getCanonicalFile(), "data/Orders").getPath();
        assertTrue(module("Orders", "TablePersistenceModule.sbapp").contains("<param name=\"filename\" value=\"" + data + "\"/>"));
        // an index on a timestamp field starts from a typed empty value, as the other types do
        assertTrue(module("Orders", "PopulateIndexField.sbapp").contains("false AS placed,timestamp() AS placed_Value"));
    }

    @Test
    void publisherModuleIsCopied() throws Exception {
        // Publisher and module names are read from the compiled YAML so the input row matches what
        // the compiler wrote.
        Map<?, ?> yaml = (Map<?, ?>) Yaml.load(Files.readString(lvBin.resolve("ItemsFeed.yml")));
        Map<?, ?> conf = (Map<?, ?>) yaml.get("Configuration");
        // Only the schema line prints, so the check of this builder rests on the copied module
        // file.
        assertEquals(List.of("schema out0 (EmbeddedPublisherName string, Configuration (ModuleName string))"),
                run("schema 0 (EmbeddedPublisherName string, Configuration (ModuleName string))\n0 {\"EmbeddedPublisherName\":\""
                        + yaml.get("EmbeddedPublisherName") + "\",\"Configuration\":{\"ModuleName\":\"" + conf.get("ModuleName") + "\"}}",
                        "modulebuilder.QueryServerEmbeddedPublisherBuilder", "cqsHome=" + lvBin, "--run", "0"));
        assertEquals(Files.readString(project.resolve("ItemsFeed.sbapp")), module("ItemsFeed", "ItemsFeed.sbapp"));
    }

    @Test
    void applicationModuleGroupIsRenderedByTheBuilderItsConfigurationNames(@TempDir Path cqsHome) throws Exception {
        // The printed lines are not checked, only the .ssql rendered under TableInstances/Feed.
        run(HostedOperators.rows("module-group.rows"), "modulebuilder.QueryServerGlobalProcessorBuilder", "cqsHome=" + cqsHome, "--run", "0");
        String group = Files.readString(cqsHome.resolve("TableInstances/Feed/Feed.ssql"));
        assertTrue(group.contains("CREATE OUTPUT STREAM Out WITH PARAMETERS (connection = \"'Items.DataIn'\");\n"), group);
        // The group's parameter reaches the module as rate='5' and its output is wired to Out.
        assertTrue(group.contains("APPLY MODULE \"Feed.sbapp\" ( rate='5' ) AS Application  INTO Out = Out_Temp;\n"), group);
    }

    @Test
    void missingTemplateAndBadConfigurationAreRefused(@TempDir Path cqsHome) throws Exception {
        for (String table : List.of("Items", "Categories", "Stock", "ItemTotals", "LiveViewStatistics")) {
            Files.copy(lvBin.resolve(table + ".yml"), cqsHome.resolve(table + ".yml"));
        }
        Path items = cqsHome.resolve("Items.yml");
        // Pointing the processor at an absent module must fail the build with an error naming the
        // table and module.
        Files.writeString(items, Files.readString(items).replace("Processor: ItemsToStock.sbapp", "Processor: Missing.sbapp"));
        assertTrue(build(cqsHome, "Items").startsWith(SCHEMAS
                + "error com.melnodor.sb.StreamBaseException: Could not build the modules of table Items: module Missing.sbapp not found"));

        Path categories = cqsHome.resolve("Categories.yml");
        // Dropping the type from the name field gives a configuration error inside the build
        // failure.
        Files.writeString(categories, Files.readString(categories).replace("field: name string", "field: name"));
        assertEquals(SCHEMAS + "error com.melnodor.sb.StreamBaseException: Could not build the modules of table Categories:"
                + " Bad configuration of table Categories: the field \"name\" has no type\n", build(cqsHome, "Categories"));

        // Without a Tablename field the builder refuses at typecheck, so no schema lines print.
        assertEquals(List.of("typecheck failed: The input needs the field Tablename, the name of the table to build"),
                run("schema 0 (Name string)", BUILDER, "cqsHome=" + cqsHome));
    }
}
