/*
 * Tests ObsavoCSVParserSettings: a copy made by the copy constructor equals its source but holds
 * its own attributes, toSerializedFormat lists the settings as strings in a fixed order, and
 * getBufferedReader decodes bytes with a named charset but refuses SYSTEM.
 */
package eu.obsavo.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObsavoCSVParserSettingsTest {

    private static ObsavoCSVParserSettings settings() {
        ObsavoCSVParserSettings settings = new ObsavoCSVParserSettings();
        settings.setColumnSeparatorSerializable('$');
        settings.setEncoding("UTF-16");
        settings.setAttributes(new ArrayList<>(List.of(
                new ObsavoAttribute("id", "integer", "id"),
                new ObsavoAttribute("label", "nominal", "label"))));
        return settings;
    }

    @Test
    void copyEqualsSourceWithoutSharingAttributes() {
        ObsavoCSVParserSettings source = settings();
        ObsavoCSVParserSettings copy = new ObsavoCSVParserSettings(source);

        assertEquals(source, copy);
        assertEquals(source.hashCode(), copy.hashCode());
        // Not the same object: the copy holds its own ObsavoAttribute instances, so replacing an
        // entry in the copy's list below leaves the source unchanged.
        assertNotSame(source.getAttributes().get(0), copy.getAttributes().get(0));
        assertEquals('\1', copy.getColumnSeparator());
        assertEquals('$', copy.getColumnSeparatorSerializable());

        // Only the role differs, yet the two no longer compare equal, so equality covers each
        // attribute's role.
        copy.getAttributes().set(1, new ObsavoAttribute("label", "nominal", "weight"));
        assertNotEquals(source, copy);
    }

    @Test
    void serializedFormatKeepsItsOrder() {
        ObsavoCSVParserSettings settings = settings();
        // The attribute count, 2, comes right after the encoding and is followed by the name, type
        // and role of each attribute, giving 11 + 1 + 2 × 3 = 18 entries.
        assertEquals(List.of("true", "false", "#", "true", "false", "$", ",\\s*|;\\s*", "true", "\"", "\\",
                "UTF-16", "2", "id", "integer", "id", "label", "nominal", "label"), settings.toSerializedFormat());

        settings.setEncoding("SYSTEM");
        settings.setAttributes(null);
        // With no attributes both the count and the triples are left out, so 11 entries remain,
        // and SYSTEM is written as the JVM default charset's name at index 10.
        List<String> serialized = settings.toSerializedFormat();
        assertEquals(11, serialized.size());
        assertEquals(Charset.defaultCharset().toString(), serialized.get(10));
    }

    @Test
    void readerDecodesTheNamedEncodingAndRefusesSystem() throws Exception {
        // The ü is encoded in ISO-8859-1, so the line reads back intact only when it is decoded
        // with that same charset.
        byte[] bytes = "Zürich;1\n".getBytes(StandardCharsets.ISO_8859_1);
        BufferedReader reader = new ObsavoCSVParserSettings().getBufferedReader(new ByteArrayInputStream(bytes), "ISO-8859-1");
        assertEquals("Zürich;1", reader.readLine());

        assertThrows(IllegalArgumentException.class,
                () -> new ObsavoCSVParserSettings().getBufferedReader(new ByteArrayInputStream(bytes), "SYSTEM"));
    }
}
