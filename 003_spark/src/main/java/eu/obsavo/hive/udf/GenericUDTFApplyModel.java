/*
 * Applies a linear model to each row as a Hive table function. initialize checks and parses the
 * constant model once and builds the output schema, and process then computes one prediction per
 * row from the parsed coefficients. The first argument is the model; the others are the x columns,
 * which are passed through unchanged with their own object inspectors and followed by a double
 * prediction.
 */
package eu.obsavo.hive.udf;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * {@code spark_apply_model(model, x1, ..., xn)}: applies a linear model to each row. The model is
 * a constant string of numbers separated by ';', the intercept and then one coefficient for each
 * x. Each row is forwarded with x1 ... xn as they came and {@code prediction}, a double that is
 * null where an x is null.
 */
public class GenericUDTFApplyModel extends GenericUDTF {
    /**
     * The intercept is at index 0, and the coefficient of x i is at index i.
     */
    private double[] model;
    /**
     * Object inspectors of x1 … xn: one fewer than the arguments, because the model is not among
     * them.
     */
    private PrimitiveObjectInspector[] inputs;

    @Override
    public StructObjectInspector initialize(StructObjectInspector argOIs) throws UDFArgumentException {
        List<? extends StructField> fields = argOIs.getAllStructFieldRefs();
        ObjectInspector modelOI = fields.isEmpty() ? null : fields.get(0).getFieldObjectInspector();
        // Refuses the call when there are no arguments, when the first is not a constant string,
        // or when that constant is null.
        if (!(modelOI instanceof ConstantObjectInspector && modelOI instanceof PrimitiveObjectInspector)
                || ((PrimitiveObjectInspector) modelOI).getPrimitiveCategory() != PrimitiveCategory.STRING
                || ((ConstantObjectInspector) modelOI).getWritableConstantValue() == null) {
            throw new UDFArgumentException("The model must be a constant string");
        }
        // split drops trailing empty strings, so '0.5;2;' gives two numbers, not three.
        String[] numbers = ((ConstantObjectInspector) modelOI).getWritableConstantValue().toString().split(";");
        // The intercept plus one coefficient per x must match the argument count. With a and b,
        // '0.5;2' has 2 numbers for 3 arguments and is refused as 1 coefficient for 2 columns.
        if (numbers.length != fields.size()) {
            throw new UDFArgumentException("The model has " + (numbers.length - 1) + " coefficients for "
                    + (fields.size() - 1) + " columns");
        }
        model = new double[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            try {
                // Spaces around a number are allowed, as in '0.5; 2'.
                model[i] = Double.parseDouble(numbers[i].trim());
            } catch (NumberFormatException e) {
                throw new UDFArgumentException("Not a number in the model: " + numbers[i]);
            }
        }

        inputs = new PrimitiveObjectInspector[fields.size() - 1];
        List<String> names = new ArrayList<>();
        List<ObjectInspector> outputs = new ArrayList<>();
        for (int i = 0; i < inputs.length; i++) {
            StructField field = fields.get(i + 1);
            inputs[i] = (PrimitiveObjectInspector) field.getFieldObjectInspector();
            names.add(field.getFieldName());
            outputs.add(inputs[i]);
        }
        names.add("prediction");
        outputs.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
        return ObjectInspectorFactory.getStandardStructObjectInspector(names, outputs);
    }

    @Override
    public void process(Object[] args) throws HiveException {
        Object[] row = new Object[inputs.length + 1];
        // Starts at the intercept. A null x sets the prediction to null and stops further sums,
        // though the remaining x values are still copied. With '0.5;2;-1', the row (1, 2) gives
        // 0.5 + 2·1 − 1·2 = 0.5, and (5, null) gives null.
        Double prediction = model[0];
        for (int i = 0; i < inputs.length; i++) {
            // args[0] is the model, so x i sits one place further on.
            row[i] = args[i + 1];
            if (row[i] == null) {
                prediction = null;
            } else if (prediction != null) {
                prediction += model[i + 1] * PrimitiveObjectInspectorUtils.getDouble(row[i], inputs[i]);
            }
        }
        row[inputs.length] = prediction;
        forward(row);
    }

    @Override
    public void close() {
        // Rows are forwarded as they come; nothing is held back.
    }
}
