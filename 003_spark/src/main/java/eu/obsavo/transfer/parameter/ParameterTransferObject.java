package eu.obsavo.transfer.parameter;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

/**
 * Parameters handed to a program, one a line as {@code NAME=value} in {@link Properties} form,
 * each NAME a constant of the parameter enum.
 *
 * @param <T> the parameter enum
 */
public class ParameterTransferObject<T extends Enum<T>> {
    private final Map<T, String> parameters;

    /**
     * Parses the parameters.
     *
     * @param content the parameters in {@link Properties} form
     * @param parameterClass the parameter enum's class
     * @throws IllegalArgumentException if a name is no constant of the enum
     */
    public ParameterTransferObject(String content, Class<T> parameterClass) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        parameters = new EnumMap<>(parameterClass);
        for (String name : properties.stringPropertyNames()) {
            parameters.put(Enum.valueOf(parameterClass, name), properties.getProperty(name));
        }
    }

    /**
     * @param parameter the parameter
     * @return its value, or null where none is given
     */
    public String getParameterAsString(T parameter) {
        return parameters.get(parameter);
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
