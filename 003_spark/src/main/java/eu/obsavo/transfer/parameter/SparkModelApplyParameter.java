package eu.obsavo.transfer.parameter;

/**
 * The parameters of the Spark model apply runner.
 */
public enum SparkModelApplyParameter {
    /** Directory that a failure's message is written to. */
    EXCEPTION_DIRECTORY,
    /** Hive database that unqualified table names resolve to. */
    DEFAULT_DB,
    /** The query that applies the model to the input table. */
    QUERY,
    /** Hive table read as the query's input. */
    INPUT_TABLE,
    /** Hive table that the query's result is written to. */
    OUTPUT_TABLE,
    /** Format of the output table: orc, parquet, avro, text, rcfile or sequencefile. */
    OUTPUT_TABLE_FORMAT
}
