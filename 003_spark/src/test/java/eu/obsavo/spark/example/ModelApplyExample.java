package eu.obsavo.spark.example;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.spark.sql.SparkSession;

import eu.obsavo.spark.ModelApplyRunner;

/**
 * Example host: puts a small input table into Hive, writes an arg file and runs ModelApplyRunner
 * on it. The output format is the first argument (orc by default).
 */
public class ModelApplyExample {

    /**
     * @param args the output table format, optional
     * @throws Exception when a step fails
     */
    public static void main(String[] args) throws Exception {
        String format = args.length > 0 ? args[0] : "orc";
        SparkSession spark = SparkSession.builder().enableHiveSupport().getOrCreate();
        spark.sql("CREATE DATABASE IF NOT EXISTS demo");
        spark.sql("DROP TABLE IF EXISTS demo.measurements");
        spark.sql("CREATE TABLE demo.measurements (a DOUBLE, b DOUBLE)");
        spark.sql("INSERT INTO demo.measurements VALUES (1, 2), (3, 4), (5, NULL)");

        String output = "scored_" + format + "_" + System.currentTimeMillis();
        Path argFile = Files.createTempFile("model-apply", ".properties");
        Files.writeString(argFile, String.join("\n",
                "EXCEPTION_DIRECTORY=" + argFile.resolveSibling(output + "-exception").toUri(),
                "DEFAULT_DB=demo",
                "INPUT_TABLE=measurements",
                "OUTPUT_TABLE=" + output,
                "OUTPUT_TABLE_FORMAT=" + format,
                "QUERY=SELECT spark_apply_model('0.5;2;-1', a, b) AS (a, b, prediction) FROM spark_apply_model_input"));
        System.out.println("Arg file " + argFile + ":\n" + Files.readString(argFile));

        ModelApplyRunner.main(new String[] {argFile.toString()});
        System.out.println("Written: demo." + output);
    }
}
