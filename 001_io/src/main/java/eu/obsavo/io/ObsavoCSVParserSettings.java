/*
 * Holds the options for reading delimited text: line trimming, comment skipping, header-row use,
 * separator char or regular expression, quoting and escaping, character encoding, and a list of
 * column attributes. The copy constructor duplicates every option and copies each attribute
 * through ObsavoAttribute's copy constructor. toSerializedFormat flattens the options into an
 * ordered list of strings, writing the platform default charset in place of "SYSTEM" and '$' in
 * place of separator '\1'. getBufferedReader needs a real charset name, so callers must resolve
 * "SYSTEM" before calling it.
 */
package eu.obsavo.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ObsavoCSVParserSettings {
    boolean trimLines = true;

    boolean skipComments = false;
    String commentChars = "#";
    boolean useFirstRow = true;

    boolean useRegexp = false;
    char columnSeparator = ';';
    /**
     * The default pattern matches a comma or semicolon plus any following whitespace, so splitting
     * "a, b;c" with it yields a, b and c.
     */
    String regexp = ",\\s*|;\\s*";

    boolean useQuote = true;
    char quoteChar = '\"';
    char escapeChar = '\\';

    /**
     * "SYSTEM" acts as a placeholder: toSerializedFormat writes Charset.defaultCharset() in its
     * place, and getBufferedReader rejects it.
     */
    String encoding = "SYSTEM";

    /**
     * The setter stores the given list itself; toSerializedFormat tolerates null here, but the
     * copy constructor does not.
     */
    List<ObsavoAttribute> attributes = new ArrayList<>();

    public ObsavoCSVParserSettings() {
    }

    /**
     * Strings are shared because they are immutable, while each attribute is copied so changes to
     * the copy's attributes leave the source untouched; a null argument or null attribute list
     * throws NullPointerException.
     */
    public ObsavoCSVParserSettings(ObsavoCSVParserSettings csvSettings) {
        this.trimLines = csvSettings.trimLines;
        this.skipComments = csvSettings.skipComments;
        this.commentChars = csvSettings.commentChars;
        this.useFirstRow = csvSettings.useFirstRow;
        this.useRegexp = csvSettings.useRegexp;
        this.columnSeparator = csvSettings.columnSeparator;
        this.regexp = csvSettings.regexp;
        this.useQuote = csvSettings.useQuote;
        this.quoteChar = csvSettings.quoteChar;
        this.escapeChar = csvSettings.escapeChar;
        this.encoding = csvSettings.encoding;

        for (ObsavoAttribute attribute : csvSettings.attributes) {
            this.attributes.add(new ObsavoAttribute(attribute));
        }
    }

    public boolean isTrimLines() {
        return trimLines;
    }

    public void setTrimLines(boolean trimLines) {
        this.trimLines = trimLines;
    }

    public boolean isSkipComments() {
        return skipComments;
    }

    public void setSkipComments(boolean skipComments) {
        this.skipComments = skipComments;
    }

    public String getCommentChars() {
        return commentChars;
    }

    public void setCommentChars(String commentChars) {
        this.commentChars = commentChars;
    }

    public boolean isUseFirstRow() {
        return useFirstRow;
    }

    public void setUseFirstRow(boolean useFirstRow) {
        this.useFirstRow = useFirstRow;
    }

    public boolean isUseRegexp() {
        return useRegexp;
    }

    public void setUseRegexp(boolean useRegexp) {
        this.useRegexp = useRegexp;
    }

    public char getColumnSeparator() {
        return columnSeparator;
    }

    public char getColumnSeparatorSerializable() {
        return columnSeparator == '\1' ? '$' : columnSeparator;   //'\1' is written as '$'
    }

    public void setColumnSeparator(char columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    /**
     * Inverse of getColumnSeparatorSerializable, so '$' read back becomes '\1'; a '$' passed here
     * is therefore always stored as '\1'.
     */
    public void setColumnSeparatorSerializable(char columnSeparator) {
        this.columnSeparator = columnSeparator == '$' ? '\1' : columnSeparator;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public boolean isUseQuote() {
        return useQuote;
    }

    public void setUseQuote(boolean useQuote) {
        this.useQuote = useQuote;
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    public char getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(char escapeChar) {
        this.escapeChar = escapeChar;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public List<ObsavoAttribute> getAttributes() {
        return attributes;
    }

    /**
     * No copy is made, so later edits to the caller's list show up in these settings.
     */
    public void setAttributes(List<ObsavoAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns a reader on the given stream using the given encoding.
     *
     * @param is
     *     the InputStream to create a reader on
     * @param encoding
     *     encoding must not be SYSTEM at this point
     */
    public BufferedReader getBufferedReader(InputStream is, String encoding) {
        // A null encoding throws NullPointerException here rather than IllegalArgumentException.
        if (encoding.equals("SYSTEM")) {
            throw new IllegalArgumentException("Encoding should not be SYSTEM at this point");
        }
        // Charset.forName throws for an illegal or unsupported charset name.
        return new BufferedReader(new InputStreamReader(is, Charset.forName(encoding)));
    }

    /**
     * Order is fixed: eleven option entries, then the attribute count, then name, type and role
     * per attribute; two attributes give 11 + 1 + 6 = 18 entries, and a null list gives only the
     * eleven.
     */
    public List<String> toSerializedFormat() {
        List<String> list = new ArrayList<>();

        list.add(String.valueOf(this.isTrimLines()));
        list.add(String.valueOf(this.isSkipComments()));
        list.add(this.getCommentChars());
        list.add(String.valueOf(this.isUseFirstRow()));
        list.add(String.valueOf(this.isUseRegexp()));
        list.add("" + this.getColumnSeparatorSerializable());
        list.add(this.getRegexp());
        list.add(String.valueOf(this.isUseQuote()));
        list.add("" + this.getQuoteChar());
        list.add("" + this.getEscapeChar());
        // Resolving "SYSTEM" here means the output records the charset actually in effect on this
        // machine.
        list.add(this.getEncoding().equals("SYSTEM") ? Charset.defaultCharset().toString() : this.getEncoding());

        // Without this check a null list would throw; with it, the count entry is simply absent.
        if(this.getAttributes() != null) {
            list.add("" + this.getAttributes().size());
            for (ObsavoAttribute attribute : this.getAttributes()) {
                list.add(attribute.getName());
                list.add(attribute.getType().toString());
                list.add(attribute.getRole());
            }
        }

        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObsavoCSVParserSettings that = (ObsavoCSVParserSettings) o;
        // The attribute lists are compared element by element through List.equals, so order
        // matters and ObsavoAttribute.equals decides element equality.
        return trimLines == that.trimLines &&
                skipComments == that.skipComments &&
                useFirstRow == that.useFirstRow &&
                useRegexp == that.useRegexp &&
                columnSeparator == that.columnSeparator &&
                useQuote == that.useQuote &&
                quoteChar == that.quoteChar &&
                escapeChar == that.escapeChar &&
                Objects.equals(commentChars, that.commentChars) &&
                Objects.equals(regexp, that.regexp) &&
                Objects.equals(encoding, that.encoding) &&
                Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        // Uses the same twelve fields as equals, so settings that compare equal also hash alike.
        return Objects.hash(trimLines, skipComments, commentChars, useFirstRow, useRegexp, columnSeparator, regexp, useQuote, quoteChar, escapeChar, encoding, attributes);
    }
}
