/*
 * Runs ModelApplyRunner end to end on the Hive table apply_test.input, which has three rows, the
 * last with a null b, by writing an arg file of parameters and calling main with its path. It
 * checks the predictions written in several formats, that an existing output table is refused,
 * that a failure's message is written to the exception directory, and that the function refuses
 * models that don't fit the columns.
 */
package eu.obsavo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import eu.obsavo.hive.udf.GenericUDTFApplyModel;

class ModelApplyRunnerTest {

    /**
     * The query reads from APPLY_MODEL_INPUT_TABLE rather than naming INPUT_TABLE directly.
     */
    private static final String APPLY = "SELECT spark_apply_model('0.5;2;-1', a, b) AS (a, b, prediction) FROM "
            + ModelApplyRunner.APPLY_MODEL_INPUT_TABLE;

    @TempDir
    static Path dir;

    private static SparkSession spark() {
        // getOrCreate returns the same session while one is active, so the tests share it.
        return SparkSession.builder().enableHiveSupport().getOrCreate();
    }

    @BeforeAll
    static void inputTable() {
        spark().sql("CREATE DATABASE IF NOT EXISTS apply_test");
        spark().sql("DROP TABLE IF EXISTS apply_test.input");
        spark().sql("CREATE TABLE apply_test.input (a INT, b DOUBLE)");
        spark().sql("INSERT INTO apply_test.input VALUES (1, 2), (3, 4), (5, NULL)");
    }

    private static void run(String output, String format, String query) throws Exception {
        Path argFile = Files.writeString(dir.resolve(output + ".properties"), String.join("\n",
                "EXCEPTION_DIRECTORY=" + dir.resolve(output + "-exception").toUri(),
                "DEFAULT_DB=apply_test", "INPUT_TABLE=input", "OUTPUT_TABLE=" + output,
                "OUTPUT_TABLE_FORMAT=" + format, "QUERY=" + query));
        ModelApplyRunner.main(new String[] {argFile.toString()});
    }

    @ParameterizedTest
    @ValueSource(strings = {"avro", "rcfile", "ORC"})
    void writesThePredictionsAndRefusesAnExistingTable(String format) throws Exception {
        String output = "scored_" + format;
        spark().sql("DROP TABLE IF EXISTS apply_test." + output);

        run(output, format, APPLY);

        // Rows are compared as sorted strings because the table gives no row order. Each
        // prediction is 0.5 + 2a − b, so (3, 4) gives 2.5.
        List<String> rows = spark().table("apply_test." + output).collectAsList().stream()
                .map(Object::toString).sorted().collect(Collectors.toList());
        assertEquals(List.of("[1,2.0,0.5]", "[3,4.0,2.5]", "[5,null,null]"), rows);
        // A second run into the now existing table must fail.
        assertThrows(Exception.class, () -> run(output, format, APPLY));
    }

    @Test
    void failureMessageIsWrittenAndRethrown() throws Exception {
        Exception e = assertThrows(Exception.class, () -> run("failed", "orc", "SELECT missing FROM input"));

        // The message ends up in a part- file inside the exception directory, and its text matches
        // the rethrown exception's message.
        Path part = Files.list(dir.resolve("failed-exception"))
                .filter(p -> p.getFileName().toString().startsWith("part-")).findFirst().orElseThrow();
        assertEquals(e.getMessage().strip(), Files.readString(part).strip());
    }

    @Test
    void modelIsRefusedUnlessItFitsTheColumns() {
        spark().sql("CREATE TEMPORARY FUNCTION spark_apply_model AS '" + GenericUDTFApplyModel.class.getName() + "'");
        // The three models are not a constant, not a number, and one coefficient too few for a and
        // b.
        for (String model : List.of("CAST(a AS STRING)", "'0.5;x;1'", "'0.5;2'")) {
            Exception e = assertThrows(Exception.class,
                    () -> spark().sql("SELECT spark_apply_model(" + model + ", a, b) FROM apply_test.input").collect());
            assertTrue(e.getMessage().contains("UDFArgumentException"), e.getMessage());
        }
        spark().stop();
    }
}
