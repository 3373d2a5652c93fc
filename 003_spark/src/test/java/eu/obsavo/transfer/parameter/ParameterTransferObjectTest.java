/*
 * Checks how ParameterTransferObject reads Properties text into values keyed by enum constant.
 */
package eu.obsavo.transfer.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ParameterTransferObjectTest {

    @Test
    void readsPropertiesAndRefusesUnknownNames() {
        // A trailing backslash continues QUERY onto the next line with its leading spaces dropped,
        // and spaces around = are trimmed.
        ParameterTransferObject<SparkModelApplyParameter> pto = new ParameterTransferObject<>(
                "QUERY=SELECT a \\\n    FROM t\nDEFAULT_DB = db\n", SparkModelApplyParameter.class);
        assertEquals("SELECT a FROM t", pto.getParameterAsString(SparkModelApplyParameter.QUERY));
        assertEquals("db", pto.getParameterAsString(SparkModelApplyParameter.DEFAULT_DB));
        assertNull(pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE));

        // TABLE is not a SparkModelApplyParameter constant, so Enum.valueOf throws.
        assertThrows(IllegalArgumentException.class,
                () -> new ParameterTransferObject<>("TABLE=t", SparkModelApplyParameter.class));
    }
}
