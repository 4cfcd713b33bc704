package media.player.impl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

public class FileTypeBox extends Box {
    private String majorBrand = null;
    private int minorVersion = 0;
    private Vector compatibleBrands = null;

    public FileTypeBox() throws BoxException {
        this.compatibleBrands = new Vector();
        super.init(null, "ftyp", null);
    }

    public String describe() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(" (major_brand='");
        stringBuffer.append(this.majorBrand);
        stringBuffer.append("', minor_version=");
        stringBuffer.append(this.minorVersion);
        for (int i = 0; i < this.compatibleBrands.size(); i++) {
            stringBuffer.append(", compatible_brand[");
            stringBuffer.append(i);
            stringBuffer.append("]='");
            stringBuffer.append((String) this.compatibleBrands.elementAt(i));
            stringBuffer.append("'");
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    @Override
    public long getDataSize() {
        return super.getDataSize() + getBrandsSize();
    }

    public long getBrandsSize() {
        return (this.compatibleBrands.size() * 4) + 8;
    }

    @Override
    public long parse(DataInput dataInput, long offset, long size) throws IOException, BoxException {
        long consumed = readFields(dataInput, (int) size);
        if (size < consumed) {
            throw new IOException();
        }
        return consumed;
    }

    public int readFields(DataInput dataInput, int size) throws IOException, BoxException {
        this.majorBrand = FileSource.typeCodeToString(dataInput.readInt());
        this.minorVersion = dataInput.readInt();
        int count = (size - 8) / 4;
        for (int index = 0; index < count; index++) {
            this.compatibleBrands.addElement(FileSource.typeCodeToString(dataInput.readInt()));
        }
        return size;
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(super.toString())).append(describe()).toString();
    }
}
