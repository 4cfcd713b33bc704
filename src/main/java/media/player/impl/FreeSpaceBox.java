package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class FreeSpaceBox extends Box {
    public FreeSpaceBox() throws BoxException {
        super.init(null, "free", null);
    }

    @Override
    public long getDataSize() {
        return super.getDataSize();
    }

    @Override
    public long parse(DataInput dataInput, long offset, long size) throws IOException, BoxException {
        if (size > 2147483647L) {
            throw new BoxException();
        }
        dataInput.skipBytes((int) size);
        return size;
    }

    @Override
    public String toString() {
        return "Free Space";
    }
}
