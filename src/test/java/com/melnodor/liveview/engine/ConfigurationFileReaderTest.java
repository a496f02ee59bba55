/*
 * Tests the configuration file reader in two ways. The first runs it through the host's command
 * runner, where typecheck ends with the licence message. The second calls its two private schema
 * setup methods by reflection and runs it on its own thread inside a Container. It then feeds the
 * reader a control tuple and checks what it emitted. The second test relies on order: schemas
 * before start, the run thread before the control tuple, and stop before join.
 */
package com.melnodor.liveview.engine;

import static com.melnodor.liveview.engine.HostedOperators.rows;
import static com.melnodor.liveview.engine.HostedOperators.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Container;
import com.melnodor.sb.operator.Operator;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationFileReaderTest {

    @Test
    void typecheckStopsAtTheLicenceStandIn() throws Exception {
        // The run ends at typecheck, so the host prints one line, the failure text, and no schema
        // or output lines.
        assertEquals(List.of("typecheck failed: No license for LiveView found. Please contact your sales representative"
                + " or email support@vendor.example.( licensee is null; expiration is null )"),
                run(rows("config-control.rows"), "ConfigurationFileReader", "baseFolder=.", "StartControlPort=true"));
    }

    /** The reading behind the licence check, called directly: the check itself never passes. */
    @Test
    void readsIncludeAndYamlFilesThenRereadsOnControl(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("Common.include"), "a: 1");
        Files.writeString(dir.resolve("Positions.yml"), "table: Positions");
        Files.writeString(dir.resolve("notes.txt"), "none");
        List<String> out = new ArrayList<>();
        // The emit callback records each tuple as its port number followed by its text, so the
        // list keeps emission order across both ports.
        Container host = new Container(null, "reader", (port, t) -> out.add(port + " " + t.toString(false)));
        Operator reader = host.create(ConfigurationFileReader.class);
        host.setProperty("baseFolder", dir.toString());
        // Both schema setup methods are private and belong to the typecheck that fails above, so
        // they are invoked by reflection; without them the reader has no output schemas to emit
        // on.
        for (String name : new String[] { "createConfigurationFileSchema", "createBuildTableSignalSchema" }) {
            Method m = reader.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(reader);
        }
        host.start();
        // The reader is a Runnable whose loop reads the folder on its own thread; the sleeps give
        // that loop time before the control tuple arrives and before stop.
        Thread run = new Thread((Runnable) reader);
        run.start();
        Thread.sleep(300);
        Tuple control = new Schema(null, new Schema.Field("Filenames",
                CompleteDataType.forList(CompleteDataType.forString()))).createTuple();
        control.setList("Filenames", List.of("Positions.yml"));
        // A tuple on port 0 whose Filenames list names Positions.yml asks for just that file to be
        // read again.
        reader.processTuple(0, control);
        Thread.sleep(300);
        host.stop();
        run.join();
        String nl = System.lineSeparator();
        // Only the .include and .yml files come out on port 0, as type, name without extension,
        // and content; notes.txt yields nothing, which the size check of five below confirms.
        assertEquals(List.of("0 include,Common,a: 1" + nl, "0 ymal,Positions,table: Positions" + nl), out.subList(0, 2));
        assertEquals("0 ymal,Positions,table: Positions" + nl, out.get(3));
        // A port 1 tuple follows each pass, so the five lines are the two files, a signal, the
        // reread file and another signal.
        assertTrue(out.get(2).startsWith("1 ") && out.get(4).startsWith("1 ") && out.size() == 5, out.toString());
    }
}
