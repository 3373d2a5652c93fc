package eu.obsavo.io.example;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParserSettings;

/**
 * Example caller: describes a CSV layout, copies and serializes it, and reads a small CSV through
 * the settings' reader.
 */
public class CsvSettingsExample {

    /**
     * @param args none
     * @throws IOException when the CSV cannot be read
     */
    public static void main(String[] args) throws IOException {
        ObsavoCSVParserSettings settings = new ObsavoCSVParserSettings();
        settings.setColumnSeparator(',');
        settings.setEncoding("ISO-8859-1");
        settings.setAttributes(List.of(
                new ObsavoAttribute("city", "nominal", "id"),
                new ObsavoAttribute("temperature", "real", "label")));

        ObsavoCSVParserSettings copy = new ObsavoCSVParserSettings(settings);
        System.out.println("Copy equals source: " + copy.equals(settings));
        System.out.println("Serialized: " + copy.toSerializedFormat());

        byte[] csv = "city,temperature\nMünchen,3.5\nGraz,4.0\n".getBytes(StandardCharsets.ISO_8859_1);
        try (BufferedReader reader = copy.getBufferedReader(new ByteArrayInputStream(csv), copy.getEncoding())) {
            reader.lines().forEach(line -> System.out.println("Line: " + line));
        }
    }
}
