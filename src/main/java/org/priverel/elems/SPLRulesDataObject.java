/*
 * Models a list of rules as a data object. Its body is four big-endian integers, then a run of
 * zero padding, then each rule in order. decode reads the shared preface, the four header values
 * and the padding, sizes the rule array from the count, and has a fresh SPLRule read itself into
 * each slot. encode writes the same sequence back. When the count changes, the superclass's dirty
 * flag marks the total length for recomputation from the rules.
 */
package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SPLRulesDataObject extends AbstractDataObject {

    private static final int DEFAULT_LENGTH = 24;

    private static final int PADDING_LENGTH = 120;

    private static final String DEFAULT_IDENTIFIER = "SLst";

    // the serial stuff

    private int identifier;

    private int unknown7;

    private int rulesOperator;

    private ISPLRule[] rules = new ISPLRule[0];

    public SPLRulesDataObject() {
        super(DEFAULT_LENGTH, 51);
    }

    protected int getIdentifier() {
        return identifier;
    }

    protected void setIdentifier(int identifier) {
        // The int is split into four big-endian bytes and read as text with the platform charset.
        // A value other than the expected tag only logs a warning and is stored anyway.
        byte[] four = fromInt(identifier, BE);
        String test = new String(four);
        if (!DEFAULT_IDENTIFIER.equals(test)) {
            logger.warning("Setting different identifier.");
        }
        this.identifier = identifier;
    }

    public int getUnknown7() {
        return this.unknown7;
    }

    public void setUnknown7(int unknown7) {
        this.unknown7 = unknown7;
    }

    public int getRulesCount() {
        return rules.length;
    }

    public void setRulesCount(int rulesCount) {
        if (rulesCount >= 0) {
            // Keeps the first min(old, new) rules and leaves any added slots null. For example,
            // going from 2 to 5 copies 2 rules and adds 3 empty slots. Negative counts leave the
            // array untouched.
            ISPLRule[] old = rules;
            rules = new ISPLRule[rulesCount];
            int toCopy = Math.min(old.length, rulesCount);
            System.arraycopy(old, 0, rules, 0, toCopy);
            totalLengthDirty = true;
        }
    }

    public int getRulesOperator() {
        return this.rulesOperator;
    }

    public void setRulesOperator(int rulesOperator) {
        this.rulesOperator = rulesOperator;
    }

    @Override
    protected int computeTotalLength() {
        // 160 is the fixed part: the 24-byte preface, four 4-byte header ints and 120 bytes of
        // padding (24 + 16 + 120 = 160).
        int result = 160;
        for (int i = 0; i < rules.length; i++) {
            result += rules[i].getTotalLength();
        }
        return result;
    }

    public void decode(InputStream is) throws IOException {
        super.decodePreface(is);

        setIdentifier(toIntBE(readBytes(is, 4)));

        setUnknown7(toIntBE(readBytes(is, 4)));

        // The count must be set before the loop below, because setting it allocates the array that
        // the loop fills.
        setRulesCount(toIntBE(readBytes(is, 4)));

        setRulesOperator(toIntBE(readBytes(is, 4)));

        super.readZeroPadding(is, PADDING_LENGTH);

        for (int i = 0 ; i < rules.length ; i ++) {
            ISPLRule rule = new SPLRule();
            rule.decode(is);
            rules[i] = rule;
        }
    }

    public void encode(OutputStream os) throws IOException {
        super.encodePreface(os);
        // The fields are written big-endian, in the same order decode reads them. Unlike
        // StringDataObject, nothing here is little-endian.
        writeInt(os, BE, getIdentifier());
        writeInt(os, BE, getUnknown7());
        writeInt(os, BE, getRulesCount());
        writeInt(os, BE, getRulesOperator());
        super.writeZeroPadding(os, PADDING_LENGTH);
        for (int i = 0 ; i < rules.length ; i ++) {
            ISPLRule rule = rules[i];
            rule.encode(os);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SPLRulesDataObject[");
        logToken(buffer);
        logInt(buffer, "length", getLength());
        logInt(buffer, "totalLength", getTotalLength());
        logInt(buffer, "type", getType());
        buffer.append(']');
        return buffer.toString();
    }

    
}
