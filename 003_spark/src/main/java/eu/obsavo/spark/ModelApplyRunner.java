/*
 * Runs one Spark job that applies a model through a Hive UDTF. It reads encoded parameters from an
 * argument file, opens a Hive-enabled Spark session and a Hive Warehouse Connector session on the
 * configured database, registers the UDTF as a temporary function, exposes the input table as a
 * temporary view, runs the supplied query and writes the result to a new table. Writing goes
 * through writeSpark for orc, parquet and avro, and through writeHiveFormat otherwise. On failure
 * the error message is saved as text to the exception directory when that parameter was already
 * read, then rethrown; whichever sessions were opened are closed in the finally block.
 */
package eu.obsavo.spark;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession;

import eu.obsavo.hive.udf.GenericUDTFApplyModel;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkModelApplyParameter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.spark.SparkException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelApplyRunner {
    /**
     * View name under which main registers the input rows, so the query parameter can select from
     * it by this name.
     */
    public static final String APPLY_MODEL_INPUT_TABLE = "spark_apply_model_input";

    private static final String APPNAME = "Obsavo Spark Model Apply";
    /**
     * Name the query uses to call the model UDTF; it is bound to APPLY_MODEL_UDF_CLASS only within
     * this Spark session, since the function is temporary.
     */
    private static final String APPLY_MODEL_UDF_NAME = "spark_apply_model";
    private static final String APPLY_MODEL_UDF_CLASS = GenericUDTFApplyModel.class.getName();

    /**
     * Always true here, so every debug call prints to stdout with the "obsavo_out" prefix.
     */
    private static boolean debug = true;

    private static final Logger log = LoggerFactory.getLogger(ModelApplyRunner.class);

    /**
     * encodedArgs[0] must name the argument file; an empty array throws inside the try, and
     * because spark is still null no error file is written before the rethrow.
     */
    public static void main(String[] encodedArgs) throws SparkException {
        debug("runner start");
        log.info("Spark Apply Model starting");
        SparkSession spark = null;
        HiveWarehouseSession hive = null;
        // Declared outside the try so the catch block can use it; it stays null when failure
        // happens before the parameter is read, and then no error file is written.
        String exceptionDir = null;
        try {
            debug("args:");
            debug(Arrays.deepToString(encodedArgs));

            ParameterTransferObject<SparkModelApplyParameter> pto = new ParameterTransferObject<>(
                    RunnerTools.readFromArgFile(encodedArgs[0]), SparkModelApplyParameter.class);
            debug("pto:");
            debug(pto);

            // Read before any session is created so that every later failure can still be reported
            // to this directory.
            exceptionDir = pto.getParameterAsString(SparkModelApplyParameter.EXCEPTION_DIRECTORY);

            String defaultDb = pto.getParameterAsString(SparkModelApplyParameter.DEFAULT_DB);

            log.info("Creating Spark Session");
            // getOrCreate can return an already running session; userClassPathFirst set to false
            // keeps Spark's own classes ahead of the user jars on executors.
            spark = SparkSession
                    .builder()
                    .appName(APPNAME)
                    .enableHiveSupport()
                    .config("spark.executor.userClassPathFirst", false)
                    .getOrCreate();

            // Makes unqualified table names in the query and the output table resolve in the
            // configured database.
            spark.sql("use " + defaultDb);

            debug("hive: " + defaultDb);

            log.info("Creating Hive Session");
            // Only the input table read goes through this session; the function, the query and
            // every write use spark.
            hive = com.hortonworks.hwc.HiveWarehouseSession.session(spark).defaultDB(defaultDb).build();

            String query = pto.getParameterAsString(SparkModelApplyParameter.QUERY);
            String inputHiveTable = pto.getParameterAsString(SparkModelApplyParameter.INPUT_TABLE);
            String outputHiveTable = pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE);
            String outputHiveTableFormat = pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE_FORMAT);

            debug("register udf:");
            log.info("Registering Spark udf '{}' for class '{}'", APPLY_MODEL_UDF_NAME, APPLY_MODEL_UDF_CLASS);
            // Must run before the query, which refers to the function by name.
            spark.sql(String.format("CREATE TEMPORARY FUNCTION %s AS '%s'", APPLY_MODEL_UDF_NAME, APPLY_MODEL_UDF_CLASS));

            debug("read input ");
            log.info("Reading input {}", inputHiveTable);

            Dataset<Row> inputDs = hive.sql("SELECT * FROM " + inputHiveTable);
            // Bridges the HWC result into spark's catalog so spark.sql can read it by
            // APPLY_MODEL_INPUT_TABLE.
            inputDs.createOrReplaceTempView(APPLY_MODEL_INPUT_TABLE);

            debug("execute apply ");
            log.info("Executing query {}", query);

            // Spark evaluates lazily, so the UDTF actually runs during the write below, and its
            // failures surface there.
            Dataset<Row> resultDs = spark.sql(query);

            debug("write output");
            log.info("Writing output table '{}' in '{}' format", outputHiveTable, outputHiveTableFormat);

            // Any other format name goes to writeHiveFormat, which warns and writes ORC. A null
            // format throws before this point.
            switch (outputHiveTableFormat) {
                case "orc":
                case "parquet":
                case "avro":
                    writeSpark(resultDs, outputHiveTable, outputHiveTableFormat);
                    break;
                case "text":
                case "rcfile":
                case "sequencefile":
                default:
                    writeHiveFormat(resultDs, outputHiveTable, outputHiveTableFormat);
                    break;
            }

            debug("apply finish");

            log.info("Spark Apply Model successful");

        } catch (Exception ex) {
            debug("exception");
            log.error("Spark Apply Model Exception: {}", ex);
            debug(ex.getMessage());
            if (spark != null && exceptionDir != null) {
                // Objects.toString falls back to ex.toString() when the message is null, so the
                // file always holds some text.
                spark.createDataset(List.of(Objects.toString(ex.getMessage(), ex.toString())), Encoders.STRING())
                        .write().text(exceptionDir);
            }

            // Rethrown so the job ends as failed after the message is saved.
            throw ex;
        } finally {
            debug("finally");
            // Closed before spark is stopped, since it was built from that session.
            if (hive != null) {
                hive.close();
            }
            if (spark != null) {
                spark.stop();
            }
        }
        // Reached only on success, because the catch block always rethrows.
        log.info("Spark Apply Model finished");
        debug("runner finish");
    }

    /**
     * ErrorIfExists makes the write fail when the table already exists, so rerunning with the same
     * output name fails at this point.
     */
    private static void writeSpark(Dataset<Row> ds, String tableName, String format) {
        log.info("Writing {} in '{}' format", tableName, format);
        ds.write()
                .format(format)
                .mode(SaveMode.ErrorIfExists)
                .saveAsTable(tableName);
    }

    /**
     * Writes through the Hive Warehouse Connector data source, passing table and file format as
     * options, with the same ErrorIfExists rule.
     */
    private static void writeHwc(Dataset<Row> ds, String tableName, String format) {
        log.info("Writing {} in '{}' format with HWC", tableName, format);
        ds.write()
                .format("com.hortonworks.spark.sql.hive.llap.HiveWarehouseConnector")
                .option("table",tableName)
                .option("fileformat", format)
                .mode(SaveMode.ErrorIfExists)
                .save();
    }

    /**
     * Picks Hive input format, output format and serde classes by name and writes a Hive serde
     * table. From main, "json" logs the warning and is written as ORC; "parquet" only reaches here
     * on a direct call.
     */
    private static void writeHiveFormat(Dataset<Row> ds, String tableName, String outputHiveTableFormat) {

        log.info("Writing {} in 'hive' format using {} serde", tableName, outputHiveTableFormat);

        // Each branch assigns all three, and default falls into "orc", so they are definitely
        // assigned before use.
        String inputFormat, outputFormat, serde;
        switch (outputHiveTableFormat) {
            // This default has no break, so it falls through into the "orc" branch. From main, this
            // method gets "text", "rcfile", "sequencefile" and every format name not listed there.
            default:
                log.warn("Uknown output format {}, using ORC", outputHiveTableFormat);
            case "orc":
                inputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
                outputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
                serde = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
                break;
            // text and sequencefile share LazySimpleSerDe and differ only in the file container.
            case "text":
                inputFormat = "org.apache.hadoop.mapred.TextInputFormat";
                outputFormat = "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat";
                serde = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
                break;
            case "rcfile":
                inputFormat = "org.apache.hadoop.hive.ql.io.RCFileInputFormat";
                outputFormat = "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";
                serde = "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe";
                break;
            case "sequencefile":
                inputFormat = "org.apache.hadoop.mapred.SequenceFileInputFormat";
                outputFormat = "org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat";
                serde = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
                break;
            case "parquet":
                inputFormat = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
                outputFormat = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
                serde = "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";
                break;
        }

        log.info("inputFormat: {}", inputFormat);
        log.info("outputFormat: {}", outputFormat);
        log.info("serde: {}", serde);

        // The "hive" source with these three options creates the table using exactly the chosen
        // classes; ErrorIfExists applies as in writeSpark.
        ds.write()
                .format("hive")
                .option("inputFormat", inputFormat)
                .option("outputFormat", outputFormat)
                .option("serde", serde)
                .mode(SaveMode.ErrorIfExists)
                .saveAsTable(tableName);
    }

    /**
     * Prints to stdout, apart from the slf4j log; o is concatenated, so a null prints as "null".
     */
    private static void debug(Object o) {
        if (debug) {
            System.out.println("obsavo_out " + o);
        }
    }

}
